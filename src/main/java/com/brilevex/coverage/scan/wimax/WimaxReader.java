/*
 * Reads WiMAX state through reflection from a wimax system service and turns its connection info
 * into a WimaxInfo. The constructor resolves the service, the fields of the connection-info class
 * and up to four service methods, falling back to alternate 4G method names. isAvailable requires
 * the service to report both enabled and device ready. getInfo makes that check before dumping the
 * connection info's fields into the result.
 */
package com.brilevex.coverage.scan.wimax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressLint("WrongConstant")
public class WimaxReader extends WimaxProvider
{
    private Field[] declaredFields;
    private ConnectivityManager connectivityManager;

    private Class<?> wimaxClass;
    private Object wimaxService;

    private Class<?> wimaxInfoClass;

    private Method isWimaxEnabledMethod;
    private Method isDeviceReadyMethod;
    private Method connectionInfoMethod;
    private Method wimaxStateMethod;

    private boolean available = false;

    /**
     * Class.forName throws ClassNotFoundException when the connection-info class is absent from
     * the device, so construction fails there and callers must catch it.
     */
    public WimaxReader(Context context, Callback callback) throws ClassNotFoundException
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        wimaxService = context.getSystemService("wimax");
        wimaxClass = wimaxService == null ? null : wimaxService.getClass();

        wimaxInfoClass = Class.forName("com.htc.net.wimax.WimaxInfo");

        if (wimaxInfoClass != null)
        {
            declaredFields = wimaxInfoClass.getDeclaredFields();
            for (Field f : declaredFields)
            {
                f.setAccessible(true);
            }
        }

        // This records only that the service exists; isAvailable still queries the service on
        // every call.
        available = wimaxService != null;

        if (wimaxClass != null)
        {
            // Falls back to the name is4GEnabled when isWimaxEnabled is missing. getWimaxState
            // below falls back to get4GState the same way.
            isWimaxEnabledMethod = findMethod(wimaxClass, "isWimaxEnabled");
            if (isWimaxEnabledMethod == null)
            {
                isWimaxEnabledMethod = findMethod(wimaxClass, "is4GEnabled");
            }

            isDeviceReadyMethod = findMethod(wimaxClass, "isDeviceReady");
            connectionInfoMethod = findMethod(wimaxClass, "getConnectionInfo");
            wimaxStateMethod = findMethod(wimaxClass, "getWimaxState");
            if (wimaxStateMethod == null)
            {
                wimaxStateMethod = findMethod(wimaxClass, "get4GState");
            }

        }

    }

    @Override
    public boolean isAvailable()
    {
        if (!available)
        {
            return false;
        }
        else
        {
            // A null from either call, for example from a missing method, counts as unavailable.
            // The Boolean casts expect the service to return booleans.
            Boolean isWimaxEnabled = (Boolean) invokeMethod(isWimaxEnabledMethod, wimaxService);
            Boolean isDeviceReady = (Boolean) invokeMethod(isDeviceReadyMethod, wimaxService);

            if (isWimaxEnabled != null && isDeviceReady != null && isWimaxEnabled && isDeviceReady)
            {
                return true;
            }

            return false;
        }
    }

    @Override
    public WimaxInfo getInfo()
    {
        WimaxInfo info = null;

        if (isAvailable())
        {
            // The connection info is fetched once per call and dumped field by field; a null
            // connection info gives an empty string.
            String extra = fieldsToString(invokeMethod(connectionInfoMethod, wimaxService));
            String SSS = "SIGNALMAP";
            // SSS becomes, for example, "SIGNALMAP_CONNECTED" when WiMAX network info exists, and
            // otherwise stays "SIGNALMAP".
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (networkInfo != null)
            {
                NetworkInfo.DetailedState ds = networkInfo.getDetailedState();
                SSS = SSS + "_" + ds;
            }

            // Only sss, wimaxId and wimaxS (the field dump) are set; all the measurement fields
            // stay null.
            info = new WimaxInfo(null, null, null, null, null, null, null,
                        null,
                        null,
                        SSS, // SS
                        "HtcWimax", extra);
        }

        return info;
    }

    @Override
    public void unregisterReceivers(Context context)
    {

    }


    @Override
    public boolean isSupported()
    {
        return false;
    }

    /**
     * Uses the same tab-separated name=value format as the LTE reader, and a field whose read
     * fails gets its exception message after "=". Returns "" when the fields or the connection
     * info are null.
     */
    private String fieldsToString(Object connectionInfo)
    {
        String s = "";
        if ((declaredFields != null) && (connectionInfo != null))
        {
            StringBuffer buffer = new StringBuffer();
            for (Field f : declaredFields)
            {
                if (f == null)
                {
                    continue;
                }

                int iModifiers = f.getModifiers();
                if (!Modifier.isStatic(iModifiers))
                {
                    try
                    {
                        buffer.append(f.getName());
                        buffer.append("=");
                        String value = String.valueOf(f.get(connectionInfo));
                        buffer.append(value).append('\t');

                    }
                    catch (Throwable e)
                    {
                        String v = e.getMessage();
                        buffer.append(v).append('\t');
                    }
                }
            }

            s = buffer.toString();
        }

        return s;
    }

}
