/*
 * Base type for WiMAX readers: subclasses report whether WiMAX is supported and enabled, return a
 * WimaxInfo snapshot and release their broadcast receivers. It supplies reflection helpers that
 * turn lookup and call failures into null plus a log entry. It also supplies the create factory,
 * which picks the subclass from the SIM operator and the class of the WiMAX system service.
 */
package com.brilevex.coverage.scan.wimax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import telsavan.log.AppLogger;

@SuppressLint("WrongConstant")
public abstract class WimaxProvider {

	/**
	 * Called from subclasses' receivers when a signal broadcast arrives, so the listener can call
	 * getInfo again.
	 */
	public interface Callback {
		void onChanged();
	}

	public abstract boolean isSupported();

    /**
     * Uses getMethod, so only public methods, inherited ones included, with exactly these
     * parameter types are found; with no classArgs it finds the no-argument form. A missing method
     * is logged and gives null.
     */
    protected Method findMethod(Class<?> targetClass, String methodName,
            Class<?>... classArgs) {
        Method method = null;
        try {
            method = targetClass.getMethod(methodName, classArgs);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            AppLogger.getInstance().writeThrowable(this, e);
            method = null;
        } catch (NoSuchMethodError e) {
            AppLogger.getInstance().writeThrowable(this, e);
            method = null;
        }
        return method;
    }

    /**
     * Catches every Throwable, including a null method or a null target for an instance method,
     * logs it and returns null, so callers cannot tell a failure from a real null result;
     * primitive results come back boxed.
     */
    protected Object invokeMethod(Method method, Object target,
            Object... args) {
        Object result = null;
        try {
            result = method.invoke(target, args);
        } catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        return result;
    }

    public abstract boolean isAvailable();
    public abstract WimaxInfo getInfo();

    public abstract void unregisterReceivers(Context context);

    /**
     * Never returns null: every path that finds no match or throws ends in
     * WimaxConnectivityReader. Only a null SIM operator, or one starting with "31" such as
     * "310260", goes on to probe the WiMAX service, while "20801" returns the connectivity reader
     * at once. A service class name matching the first check gets WimaxReader, and one under
     * android.net.wimax gets ReflectiveWimaxProvider.
     */
    public static WimaxProvider create(Context context, Callback callback) {
        WimaxProvider result = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return new WimaxConnectivityReader(context, callback);
            }
            String mccMnc = telephonyManager.getSimOperator();
            if (mccMnc != null && !mccMnc.startsWith("31")) {
                return new WimaxConnectivityReader(context, callback);
            }
            Object wimaxService = findWimaxService(context);
            if (wimaxService == null) {
                result = new WimaxConnectivityReader(context, callback);
            } else if (wimaxService.getClass().getName().contains(".htc.")) {
                result = new WimaxReader(context, callback);
            } else if (wimaxService.getClass().getName().contains("android.net.wimax.")) {
                result = new ReflectiveWimaxProvider(context, callback, "Wimax");
            }
        } catch (Throwable t) {
            // not important
        }

        if (result == null) {
            result = new WimaxConnectivityReader(context, callback);
        }

        return result;
    }

    /**
     * Tries four spellings of the service name in turn and returns the first non-null service, or
     * null if none.
     */
    private static Object findWimaxService(Context context) {
        Object wimaxService = context.getSystemService("WiMax");
        if (wimaxService == null) {
            wimaxService = context.getSystemService("wimax");
            if (wimaxService == null) {
                wimaxService = context.getSystemService("WIMAX");
                if (wimaxService == null) {
                    wimaxService = context.getSystemService("WiMAX");
                }
            }
        }
        return wimaxService;
    }
}
