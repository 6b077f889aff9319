/*
 * Reads LTE measurements through reflection from an android.telephony.SignalStrength instance and
 * from an optional htctelephony system service, so it still works when hidden or device-specific
 * getters are absent. The constructor resolves each Method and Field once and stores null for any
 * it cannot find. readSignal then calls each one through helpers that turn a null method, a null
 * target or a thrown error into a null value. The results, together with a tab-separated dump of
 * all SignalStrength instance fields, are packed into an LteSignalInformation. The HTC readings
 * also stay in this object's fields after each call.
 */
package com.brilevex.coverage.scan.lte;

import android.annotation.SuppressLint;
import android.content.Context;

import telsavan.log.AppLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressLint("WrongConstant")
public class LteSignalReader
{
    private Field rssnrField;
    private Method asuLevelMethod;
    private Method dbmMethod;
    private Method isLteMethod;
    private Method cqiMethod;
    private Method lteRsrpMethod;
    private Method rsrqMethod;
    private Method rssiMethod;
    private Method snrMethod;
    private Class<?> signalStrengthClass=null;
    private Method levelMethod;
    private Method oemRatTypeMethod;
    private Method lteSignalStrengthMethod;
    /**
     * Holds every field declared by SignalStrength, made accessible once in the constructor and
     * reused by fieldsToString. It is null if the class lookup failed.
     */
    private Field[] declaredFields;
    
    
    /**
     * Null on devices without an htctelephony service. In that case the HTC methods stay null and
     * their readings come back null.
     */
    private Object htcTelephony;
    private Method sectorIdMethod;
    private Method htcRsrpMethod;
    private Method rfBandInfoMethod;
    private Method txRxInfoMethod;
    private Method lastErrorCodeMethod;
    
    /**
     * These hold the latest HTC readings and are overwritten by every readSignal call. Together
     * with sectorId they become the hl* values of the returned information.
     */
    private Object lastErrorCode;
    private Object lteRsrp;
    private Object rfBandInfo;
    private Object txRxInfo;
   
    
    public LteSignalReader(Context context)
    {
    	// getSystemService returns null for a service name the device does not provide, and the
    	// check below relies on that.
    	htcTelephony=context.getSystemService("htctelephony");
    	if (htcTelephony!=null)
    	{
	    	// getSectorId is looked up with one int parameter; readSignal passes 0 for it.
	    	sectorIdMethod=findMethod(htcTelephony.getClass(),"getSectorId",int.class);
	    	htcRsrpMethod=findMethod(htcTelephony.getClass(),"getLteRsrp");
	    	rfBandInfoMethod=findMethod(htcTelephony.getClass(),"requestGetLTERFBandInfo");
	    	txRxInfoMethod=findMethod(htcTelephony.getClass(),"requestGetLTETxRxInfo");
	    	lastErrorCodeMethod=findMethod(htcTelephony.getClass(),"getLastLTEErrorCode");
    	}
    	
    	
        try
        {
        	// A failure here is logged and leaves signalStrengthClass and declaredFields null.
        	// Then every lookup below is skipped and fieldsToString returns an empty string.
        	signalStrengthClass=Class.forName("android.telephony.SignalStrength");
            this.declaredFields = signalStrengthClass.getDeclaredFields();
            for (Field f : declaredFields)
            {
                // Making each field accessible once here lets fieldsToString read private fields
                // on every call.
                f.setAccessible(true);
            }
           
        }
        catch (Throwable e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
        }
        
     
        
        try
        {
            if (signalStrengthClass!=null)
            {
            	// getMethod finds only public methods, including inherited ones. A missing one
            	// comes back null instead of aborting the remaining lookups.
            	oemRatTypeMethod=findMethod(signalStrengthClass,"getOemRatType");
            	
	            isLteMethod = findMethod(signalStrengthClass,"isLte");
	            cqiMethod = findMethod(signalStrengthClass,"getLteCqi");
	            lteRsrpMethod = findMethod(signalStrengthClass,"getLteRsrp");
	            rsrqMethod = findMethod(signalStrengthClass,"getLteRsrq");
	            snrMethod = findMethod(signalStrengthClass,"getLteSnr");
	            rssiMethod = findMethod(signalStrengthClass,"getLteRssi");
	            lteSignalStrengthMethod = findMethod(signalStrengthClass,"getLteSignalStrength");
	
	            isLteMethod = findMethod(signalStrengthClass,"isLte");
	            dbmMethod = findMethod(signalStrengthClass,"getLteDbm");
	            asuLevelMethod = findMethod(signalStrengthClass,"getLteAsuLevel");
	            levelMethod = findMethod(signalStrengthClass,"getLteLevel");
	            // mLteRssnr is read as a field rather than through a getter. getDeclaredField
	            // finds it whatever its visibility, but only if SignalStrength itself declares it.
	            rssnrField = findField(signalStrengthClass,"mLteRssnr");
            }
        }
        catch (Throwable e)
        {
            com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
        }
    }

    /**
     * Builds one name=value entry per instance field, each followed by a tab; for example, fields
     * a=1 and b=x give "a=1\tb=x\t". If reading a field fails, its name and "=" are already
     * appended, so the entry becomes the name followed by the exception message. Static fields are
     * skipped, and the result is "" when declaredFields is null.
     */
    private String fieldsToString(Object signalInfoImpl)
    {
        String s = "";
        if (declaredFields != null)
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
                        String value = String.valueOf(f.get(signalInfoImpl));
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
    
    /**
     * Returns null instead of throwing when the method is missing or cannot be made accessible, so
     * callers need only a null check.
     */
    private Method findMethod(Class<?> signalInfo, String name,Class<?>... parameterTypes)
    {
    	Method m=null;
    	try
    	{
    		m=signalInfo.getMethod(name,parameterTypes);
    		m.setAccessible(true);
    	}
    	catch (NoSuchMethodException e)
    	{
    		m=null;
    	}
    	catch (Throwable e)
    	{
    		m=null;
    	}

    	return m;
    }
    
    private Field findField(Class<?> signalInfo, String name)
    {
    	Field f=null;
    	try
    	{
    		f=signalInfo.getDeclaredField(name);
    		f.setAccessible(true);
    	}
    	catch (NoSuchFieldException e)
    	{
    		f=null;
    	}
    	catch (Throwable e)
    	{
    		f=null;
    	}

    	return f;
    }
    

    /**
     * A null field or parent gives null without logging. An exception from get is logged and also
     * gives null.
     */
    private Object readField(Field field,Object parent)
    {
    	Object result=null;
        try
        {
        	if (field!=null && parent!=null)
        	{
        		result=field.get(parent);
        	}
        }
        catch (Throwable e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
        }

        return result;
    }

    
    
    /**
     * Works like invokeQuietly but logs the exception. readSignal uses it for the SignalStrength
     * getters and uses the quiet variant for the HTC calls.
     */
    private Object invokeMethod(Method m,Object parent,Object... args)
    {
        Object o = null;
        try
        {
        	if (m!=null && parent!=null)
        	{
        		o = m.invoke(parent, args);
        	}
        }
        catch (Throwable e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
        }

        return o;
    }

    
    private Object invokeQuietly(Method m,Object parent,Object... args)
    {
        Object result = null;
        try
        {
        	if (m!=null && parent!=null)
        	{
        		result = m.invoke(parent, args);
        	}
        }
        catch (Throwable e)
        {
        	
        }

        return result;
    }
    
    
    public LteSignalInformation readSignal(Object signalInfoImpl) {
        Object bars = null;
        Object asu = null;
        Object dbm = null;
        Object cqi = null;
        Object rsrp = null;
        Object rssi2 = null;
        Object rsrq = null;
        Object snr = null;
        Object orat = null;
        Object rssi3 = null;
        Object rssnr = null;
        String signalString = "";

        LteSignalInformation lteSignalInformation = null;
        try
        {
            bars = invokeMethod(levelMethod, signalInfoImpl);
            asu = invokeMethod(asuLevelMethod, signalInfoImpl);
            dbm = invokeMethod(dbmMethod, signalInfoImpl);
            cqi = invokeMethod(cqiMethod, signalInfoImpl);

            rsrp = invokeMethod(lteRsrpMethod, signalInfoImpl);
            rsrq = invokeMethod(rsrqMethod, signalInfoImpl);
            rssi2 = invokeMethod(rssiMethod, signalInfoImpl);
            snr = invokeMethod(snrMethod, signalInfoImpl);
            orat = invokeMethod(oemRatTypeMethod, signalInfoImpl);
            rssi3 = invokeMethod(lteSignalStrengthMethod, signalInfoImpl);

            rssnr = readField(rssnrField, signalInfoImpl);


            // The 0 is autoboxed to Integer, and reflection unboxes it to match the int parameter.
            // When htcTelephony is null, these calls return null without invoking anything.
            sectorId=invokeQuietly(sectorIdMethod, htcTelephony, 0);
            lastErrorCode=invokeQuietly(lastErrorCodeMethod, htcTelephony);

            lteRsrp=invokeQuietly(htcRsrpMethod, htcTelephony);
            rfBandInfo=invokeQuietly(rfBandInfoMethod, htcTelephony);
            txRxInfo=invokeQuietly(txRxInfoMethod, htcTelephony);
            
            // fieldsToString is skipped for a null input; every getter above has already produced
            // null in that case.
            signalString = signalInfoImpl == null ? null : fieldsToString(signalInfoImpl);
            
            // This argument order maps sectorId to hlSi, lastErrorCode to hlLec, lteRsrp to
            // hlRsrp, rfBandInfo to hlFlags and txRxInfo to hlTrInfo. rssi3, from
            // getLteSignalStrength, becomes the rssi field.
            lteSignalInformation = new LteSignalInformation(rsrp, rsrq, rssi2, snr, cqi, rssi3, orat, dbm, asu, bars, rssnr, signalString,
                        sectorId, lastErrorCode, lteRsrp, rfBandInfo, txRxInfo);
            
        }
        catch (Throwable e)
        {
            // Anything thrown in the block is logged and the method returns null, so callers must
            // handle a null result.
            AppLogger.getInstance().writeThrowable(this, e);
        }

        return lteSignalInformation;
    }
    /**
     * Holds the latest sector id and is overwritten by each readSignal call, like the HTC fields
     * above.
     */
    private Object sectorId;
}
