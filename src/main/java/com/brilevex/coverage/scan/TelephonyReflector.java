/*
 * Looks up optional Android telephony getters by reflection once, when the class loads, and
 * exposes null-tolerant wrappers around them. The private constructor fills the Method fields in
 * guarded groups, each lookup going through findMethod so that an absent method leaves its field
 * null. Two flags record whether the full CDMA and roaming method sets were found. Each public
 * accessor returns null when its argument is null, the method was not found, or the call throws,
 * so callers such as GsmScanner pass the result straight into reports without version checks.
 */
package com.brilevex.coverage.scan;

import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

class TelephonyReflector {
    /**
     * Built eagerly during class initialization; getInstance hands out this same object, so the
     * lookups run only once.
     */
    private static final TelephonyReflector instance = new TelephonyReflector();
    private Method gsmSignalStrengthMethod;
    private Method gsmBitErrorRateMethod;
    private Method cdmaDbmMethod;
    private Method cdmaEcioMethod;
    private Method evdoDbmMethod;
    private Method evdoEcioMethod;
    private Method evdoSnrMethod;
    private Method gsmLacMethod;
    private Method gsmCidMethod;
    private Method gsmPscMethod;
    private Method getDataRegStateMethod;
    private Method getVoiceNetworkTypeMethod;
    private Method isGsmMethod;
    private Method neighborLacMethod;
    private Method neighborPscMethod;
    private Method neighborNetworkTypeMethod;
    private Method cdmaSystemIdMethod;
    private Method cdmaNetworkIdMethod;
    private Method cdmaBaseStationIdMethod;
    private Method cdmaBaseStationLatitudeMethod;
    private Method cdmaBaseStationLongitudeMethod;
    private Method radioTechnologyMethod;
    private Method optionalRadioTechMethod;
    private Method cdmaRoamingIndicatorMethod;
    private Method cdmaDefaultRoamingIndicatorMethod;
    private Method cdmaEriIconIndexMethod;
    private Method cdmaEriIconModeMethod;

    private Method newFromBundleMethod;
    private Class<?> signalStrengthClass;
    /**
     * True only when all four CDMA roaming and ERI getters were found.
     */
    private boolean roamingApi = false;
    /**
     * True only when the system, network and base station id getters, getRadioTechnology and the
     * four roaming getters were all found.
     */
    private boolean cdmaApi = false;
    private Class<?> gsmCellLocationClass;

    private TelephonyReflector() {
        // Each try block is a group: the first Throwable in a group skips the rest of it, but
        // leaves earlier fields set and lets later groups run.
        try {
            this.signalStrengthClass = Class.forName("android.telephony.SignalStrength");

            // Unlike findMethod, getMethod throws here. Without newFromBundle the isGsm and
            // getDataRegState fields therefore stay null.
            this.newFromBundleMethod = this.signalStrengthClass.getMethod("newFromBundle", new Class[] { Bundle.class });

            this.isGsmMethod = findMethod(this.signalStrengthClass, "isGsm");
            this.getDataRegStateMethod = findMethod(ServiceState.class, "getDataRegState");
        } catch (Throwable ex) {
        }
        // Needs no guard, since findMethod already turns a missing method into null.
        this.getVoiceNetworkTypeMethod = findMethod(TelephonyManager.class, "getVoiceNetworkType");
        try {
            this.neighborLacMethod = findMethod(NeighboringCellInfo.class, "getLac");
            this.neighborPscMethod = findMethod(NeighboringCellInfo.class, "getPsc");
            this.neighborNetworkTypeMethod = findMethod(NeighboringCellInfo.class, "getNetworkType");
        }
        catch (Throwable ex)
        {
        }
        try {
            // If GsmCellLocation cannot be loaded, none of the five lookups in this group run,
            // including the two on SignalStrength.
            this.gsmCellLocationClass = Class.forName("android.telephony.gsm.GsmCellLocation");

            this.gsmSignalStrengthMethod = findMethod(this.signalStrengthClass, "getGsmSignalStrength");

            this.gsmBitErrorRateMethod = findMethod(this.signalStrengthClass, "getGsmBitErrorRate");

            this.gsmLacMethod = findMethod(this.gsmCellLocationClass, "getLac");

            this.gsmCidMethod = findMethod(this.gsmCellLocationClass, "getCid");

            this.gsmPscMethod = findMethod(this.gsmCellLocationClass, "getPsc");

        }
        catch (Throwable ex)
        {
        }

        // Each of these SignalStrength getters is looked up separately, so one missing getter
        // leaves only its own field null.
        this.cdmaDbmMethod = findMethod(this.signalStrengthClass, "getCdmaDbm");

        this.cdmaEcioMethod = findMethod(this.signalStrengthClass, "getCdmaEcio");

        this.evdoDbmMethod = findMethod(this.signalStrengthClass, "getEvdoDbm");

        this.evdoEcioMethod = findMethod(this.signalStrengthClass, "getEvdoEcio");

        this.evdoSnrMethod = findMethod(this.signalStrengthClass, "getEvdoSnr");


        try {
            // getRadioTechnology is part of the cdmaApi requirement; getOptionalRadioTech is not.
            this.radioTechnologyMethod = findMethod(ServiceState.class, "getRadioTechnology");

            this.optionalRadioTechMethod = findMethod(ServiceState.class, "getOptionalRadioTech");

            Class<?> cdmaCellLocationClass = Class.forName("android.telephony.cdma.CdmaCellLocation");

            this.cdmaSystemIdMethod = findMethod(cdmaCellLocationClass, "getSystemId");
            // Alternate spellings are tried in order, and the first one found is kept.
            if (this.cdmaSystemIdMethod == null) {
                this.cdmaSystemIdMethod = findMethod(cdmaCellLocationClass, "getSystemID");
            }
            if (this.cdmaSystemIdMethod == null) {
                this.cdmaSystemIdMethod = findMethod(cdmaCellLocationClass, "getSytemID");
            }

            this.cdmaNetworkIdMethod = findMethod(cdmaCellLocationClass, "getNetworkId");
            if (this.cdmaNetworkIdMethod == null) {
                this.cdmaNetworkIdMethod = findMethod(cdmaCellLocationClass, "getNetworkID");
            }

            this.cdmaBaseStationIdMethod = findMethod(cdmaCellLocationClass, "getBaseStationId");
            if (this.cdmaBaseStationIdMethod == null) {
                this.cdmaBaseStationIdMethod = findMethod(cdmaCellLocationClass, "getBaseStationID");
            }


            this.cdmaBaseStationLatitudeMethod = findMethod(cdmaCellLocationClass, "getBaseStationLatitude");

            this.cdmaBaseStationLongitudeMethod = findMethod(cdmaCellLocationClass, "getBaseStationLongitude");

            this.cdmaRoamingIndicatorMethod = findMethod(ServiceState.class, "getCdmaRoamingIndicator");

            this.cdmaDefaultRoamingIndicatorMethod = findMethod(ServiceState.class, "getCdmaDefaultRoamingIndicator");

            this.cdmaEriIconIndexMethod = findMethod(ServiceState.class, "getCdmaEriIconIndex");

            this.cdmaEriIconModeMethod = findMethod(ServiceState.class, "getCdmaEriIconMode");
        }
        catch (Throwable ex)
        {
            // Any failure in this group clears the three id getters. The finally block, which runs
            // either way, then leaves cdmaApi false.
            this.cdmaSystemIdMethod = null;
            this.cdmaNetworkIdMethod = null;
            this.cdmaBaseStationIdMethod = null;
        } finally {
            if ((this.cdmaSystemIdMethod != null) && (this.cdmaNetworkIdMethod != null) && (this.cdmaBaseStationIdMethod != null) && (this.radioTechnologyMethod != null) && (this.cdmaRoamingIndicatorMethod != null) && (this.cdmaDefaultRoamingIndicatorMethod != null) && (this.cdmaEriIconIndexMethod != null) && (this.cdmaEriIconModeMethod != null))
            {
                this.cdmaApi = true;
            }
            if ((this.cdmaRoamingIndicatorMethod != null) && (this.cdmaDefaultRoamingIndicatorMethod != null) && (this.cdmaEriIconIndexMethod != null) && (this.cdmaEriIconModeMethod != null))
            {
                this.roamingApi = true;
            }
        }
    }


    /**
     * Finds only public methods with no parameters, inherited ones included; a missing method
     * yields null instead of an exception.
     */
    private Method findMethod(Class<?> clazz, String name) {
        Method method = null;
        try {
            method = clazz.getMethod(name, new Class[0]);
        } catch (NoSuchMethodException e){
        } catch (NoSuchMethodError e) {
        }

        return method;
    }

    /**
     * Returns null when method is null or when invoke throws anything, such as a target of the
     * wrong type or an exception raised inside the called getter.
     */
    private Object invokeSafely(Method method, Object target, Object[] args) {
        Object result = null;
        if (method != null)
            try {
                result = method.invoke(target, args);
            } catch (Throwable e) {
            }
        return result;
    }

    static TelephonyReflector getInstance()
    {
        return instance;
    }

    /**
     * The cast relies on the getter returning int, which invoke boxes as Integer.
     */
    public Integer getOptionalRadioTech(ServiceState state) {
        return this.optionalRadioTechMethod == null ? null : (Integer)invokeSafely(this.optionalRadioTechMethod, state, new Object[0]);
    }


    /**
     * Takes Object, so any argument compiles; one that is not a SignalStrength makes invoke fail
     * and yields null.
     */
    public Object getGsmSignalStrength(Object signalStrength) { return signalStrength == null ? null : invokeSafely(this.gsmSignalStrengthMethod, signalStrength, new Object[0]); }

    public Object getGsmBitErrorRate(Object signalStrength) {
        return signalStrength == null ? null : invokeSafely(this.gsmBitErrorRateMethod, signalStrength, new Object[0]);
    }

    public Object getCdmaDbm(Object signalStrength) {
        return signalStrength == null ? null : invokeSafely(this.cdmaDbmMethod, signalStrength, new Object[0]);
    }

    public Object getCdmaEcio(Object signalStrength)
    {
        return signalStrength == null ? null : invokeSafely(this.cdmaEcioMethod, signalStrength, new Object[0]);
    }

    public Object getEvdoDbm(Object signalStrength) {
        return signalStrength == null ? null : invokeSafely(this.evdoDbmMethod, signalStrength, new Object[0]);
    }

    public Object getEvdoEcio(Object signalStrength)
    {
        return signalStrength == null ? null : invokeSafely(this.evdoEcioMethod, signalStrength, new Object[0]);
    }

    public Object getEvdoSnr(Object signalStrength) {
        return signalStrength == null ? null : invokeSafely(this.evdoSnrMethod, signalStrength, new Object[0]);
    }

    /**
     * Accepts any CellLocation, but only a GsmCellLocation target gives a value; a
     * CdmaCellLocation makes invoke fail and yields null.
     */
    public Object getGsmLac(CellLocation location) {
        return location == null ? null : invokeSafely(this.gsmLacMethod, location, new Object[0]);
    }

    public Object getGsmCid(CellLocation location) {
        return location == null ? null : invokeSafely(this.gsmCidMethod, location, new Object[0]);
    }

    public Object getGsmPsc(CellLocation location) {
        return location == null ? null : invokeSafely(this.gsmPscMethod, location, new Object[0]);
    }

    /**
     * Each neighbor getter yields null on platforms where NeighboringCellInfo lacks that method.
     */
    public Object getNeighborNetworkType(NeighboringCellInfo neighbor) {
        return neighbor == null ? null : invokeSafely(this.neighborNetworkTypeMethod, neighbor, new Object[0]);
    }

    public Object getNeighborLac(NeighboringCellInfo neighbor) {
        return neighbor == null ? null : invokeSafely(this.neighborLacMethod, neighbor, new Object[0]);
    }

    public Object getNeighborPsc(NeighboringCellInfo neighbor) {
        return neighbor == null ? null : invokeSafely(this.neighborPscMethod, neighbor, new Object[0]);
    }

    /**
     * Only a CdmaCellLocation target gives a value, and these three stay null whenever the
     * constructor's CDMA group failed.
     */
    public Object getCdmaSystemId(CellLocation location) {
        return location == null ? null : invokeSafely(this.cdmaSystemIdMethod, location, new Object[0]);
    }

    public Object getCdmaNetworkId(CellLocation location) {
        return location == null ? null : invokeSafely(this.cdmaNetworkIdMethod, location, new Object[0]);
    }

    public Object getCdmaBaseStationId(CellLocation location) {
        return location == null ? null : invokeSafely(this.cdmaBaseStationIdMethod, location, new Object[0]);
    }


    public Object getCdmaBaseStationLatitude(CellLocation location) {
        return location == null ? null : invokeSafely(this.cdmaBaseStationLatitudeMethod, location, new Object[0]);
    }

    public Object getCdmaBaseStationLongitude(CellLocation location) {
        return location == null ? null : invokeSafely(this.cdmaBaseStationLongitudeMethod, location, new Object[0]);
    }

    /**
     * Called by GsmScanner for every report; when it yields null, the snapshot carries a null data
     * registration state.
     */
    public Integer getDataRegState(ServiceState state)
    {
        return state == null ? null : (Integer)invokeSafely(this.getDataRegStateMethod, state, new Object[0]);
    }

    /**
     * Null when TelephonyManager lacks getVoiceNetworkType; the result goes straight into
     * GsmScanner's in-service snapshot.
     */
    public Integer getVoiceNetworkType(TelephonyManager manager) {
        return manager == null ? null : (Integer)invokeSafely(this.getVoiceNetworkTypeMethod, manager, new Object[0]);
    }
}
