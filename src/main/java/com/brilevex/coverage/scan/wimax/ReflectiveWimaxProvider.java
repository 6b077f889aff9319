/*
 * Reads WiMAX connection details from the platform's WiMAX service through reflection, with the
 * manager and info classes looked up by name at run time. The constructor resolves the classes,
 * opens every declared field of the two info classes, looks up the getter methods and registers
 * two broadcast receivers that pass signal changes on to the callback. getInfo asks the manager
 * for the connection info and connected NSP objects and calls the getters on them. It then adds a
 * field dump and values parsed from each object's toString text. A lookup or call that fails
 * yields null for that value instead of an error, through findMethod and invokeMethod.
 */
package com.brilevex.coverage.scan.wimax;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("WrongConstant")
public class ReflectiveWimaxProvider extends WimaxProvider {

    /**
     * Set once in the constructor from whether the system service lookup returned an object;
     * isAvailable checks it before any reflected call is made on the manager.
     */
    private boolean available = false;
    /**
     * Appended to a fixed prefix to form the provider label passed into each WimaxInfo.
     */
    private String typeName;
    private Object wimaxManager;
    private Class<?>	wimaxManagerClass;
    private Class<?>	wimaxInfoClass;
    /**
     * Declared fields of the two info classes, made accessible once here so dumpFields can read
     * private values on every getInfo call.
     */
    private Field[] wimaxInfoFields;
    private Class<?>	nspInfoClass;
    private Field[] nspInfoFields;

    /**
     * Getters on the manager class; each is null when findMethod failed, and invokeMethod then
     * returns null for that value.
     */
    private Method isWimaxEnabledMethod;
    private Method getPersistedEnabledMethod;
    private Method getConnectionInfoMethod;
    private Method getConnectedNspMethod;
    private Method getWimaxStateMethod;
    private Method getWimaxStatusMethod;

    /**
     * Getters on the connection info object (next five) and on the connected NSP object (the
     * rest), looked up with no parameter types, so only public no-argument forms match.
     */
    private Method getMacAddressMethod;
    private Method getFreqMethod;
    private Method getLinkSpeedMethod;
    private Method getNapIdMethod;
    private Method getNspIdMethod;
    private Method getCinrMethod;
    private Method getCinrInDbMethod;
    private Method getNameMethod;
    private Method getNapIdCompatMethod;
    private Method getRssiMethod;
    private Method getRssiDbmMethod;

    /**
     * Both receivers stay registered on the constructor's context until unregisterReceivers is
     * called.
     */
    private BroadcastReceiver rssiReceiver;
    private BroadcastReceiver signalLevelReceiver;

    /**
     * If any of the three classes cannot be loaded, Class.forName throws and the constructor
     * passes on ClassNotFoundException; WimaxProvider.create catches it and falls back to another
     * provider.
     */
    public ReflectiveWimaxProvider(Context context, final Callback callback, String typeName) throws ClassNotFoundException {

        this.typeName = typeName;

        // May be null when the device has no such service; the classes are still resolved, but
        // available stays false, so no getter is called on a null manager.
        wimaxManager = context.getSystemService("WiMax");

        wimaxManagerClass = Class.forName("android.net.wimax.WimaxManager");

        wimaxInfoClass = Class.forName("android.net.wimax.WimaxInfo");
        if (wimaxInfoClass != null) {
            // setAccessible lets dumpFields read private fields without an access exception for
            // each one.
            wimaxInfoFields = wimaxInfoClass.getDeclaredFields();
            for (Field field : wimaxInfoFields) {
                field.setAccessible(true);
            }
        }

        nspInfoClass = Class.forName("android.net.wimax.structs.NspInfo");
        if (nspInfoClass != null) {
            nspInfoFields = nspInfoClass.getDeclaredFields();
            for (Field field : nspInfoFields) {
                field.setAccessible(true);
            }
        }

        available = wimaxManager != null;

        if (wimaxManagerClass != null) {
            isWimaxEnabledMethod = findMethod(wimaxManagerClass, "isWimaxEnabled");
            getPersistedEnabledMethod = findMethod(wimaxManagerClass, "getPersistedWimaxEnabled");
            getConnectionInfoMethod = findMethod(wimaxManagerClass, "getConnectionInfo");
            getConnectedNspMethod = findMethod(wimaxManagerClass, "getConnectedNSP");
            getWimaxStateMethod = findMethod(wimaxManagerClass, "getWimaxState");
            getWimaxStatusMethod = findMethod(wimaxManagerClass, "getWimaxStatus");

            getMacAddressMethod = findMethod(wimaxInfoClass, "getMacAddress");
            getFreqMethod = findMethod(wimaxInfoClass, "getFREQ");
            getLinkSpeedMethod = findMethod(wimaxInfoClass, "getLinkSpeed");
            getNapIdMethod = findMethod(wimaxInfoClass, "getNAPID");
            getNspIdMethod = findMethod(wimaxInfoClass, "getNSPID");

            getCinrMethod = findMethod(nspInfoClass, "getCinr");
            getCinrInDbMethod = findMethod(nspInfoClass, "getCinrInDB");
            getNameMethod = findMethod(nspInfoClass, "getName");
            getNapIdCompatMethod = findMethod(nspInfoClass, "getNapId");
            getRssiMethod = findMethod(nspInfoClass, "getRssi");
            getRssiDbmMethod = findMethod(nspInfoClass, "getRssiInDBm");

            // Both broadcasts only tell the callback to read again; the intent contents are not
            // used, and a null callback makes the receiver do nothing.
            rssiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					if (callback != null) {
						callback.onChanged();
					}
				}
            };
            context.registerReceiver(rssiReceiver, new IntentFilter("android.net.wimax.RSSI_CHANGED"));

            signalLevelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					if (callback != null) {
						callback.onChanged();
					}
				}
            };
            context.registerReceiver(signalLevelReceiver, new IntentFilter("android.net.wimax.SIGNAL_LEVEL_CHANGED"));
        }
    }

    /**
     * Needs both a service object and a true result from isWimaxEnabled; a missing method or
     * failed call gives null, which counts as not available.
     */
    @Override
    public boolean isAvailable() {
        if (!available) {
        	return false;
        }
        Boolean enabled = (Boolean) invokeMethod(isWimaxEnabledMethod, wimaxManager);
        // The persisted state is read but not taken into account
        Boolean persisted = (Boolean) invokeMethod(getPersistedEnabledMethod, wimaxManager);
        return enabled != null && enabled;
    }

    @Override
    public WimaxInfo getInfo() {
    	// Returns null whenever isAvailable is false, so callers must check the result.
    	if (!isAvailable()) {
    		return null;
    	}
        // If either object comes back null, every getter called on it fails inside invokeMethod
        // and yields null, so the WimaxInfo is built with nulls and nothing is thrown.
        Object connectionInfo = invokeMethod(getConnectionInfoMethod, wimaxManager);
        Object connectedNsp = invokeMethod(getConnectedNspMethod, wimaxManager);
        Object wimaxStatus = invokeMethod(getWimaxStatusMethod, wimaxManager);
        Object macAddress 	= invokeMethod(getMacAddressMethod, connectionInfo);
        Object freq 		= invokeMethod(getFreqMethod, connectionInfo);
        Object linkSpeed 	= invokeMethod(getLinkSpeedMethod, connectionInfo);
        Object napId 		= invokeMethod(getNapIdMethod, connectionInfo);
        Object nspId 		= invokeMethod(getNspIdMethod, connectionInfo);
        Object cinr 		= invokeMethod(getCinrMethod, connectedNsp);
        Object cinrDb 		= invokeMethod(getCinrInDbMethod, connectedNsp);
        Object rssi 		= invokeMethod(getRssiMethod, connectedNsp);
        Object rssiDbm 		= invokeMethod(getRssiDbmMethod, connectedNsp);
        Object napIdCompat = invokeMethod(getNapIdCompatMethod, connectedNsp);
        Object name 	= invokeMethod(getNameMethod, connectedNsp);
        Object wimaxState = invokeMethod(getWimaxStateMethod, wimaxManager);

        String wimaxInfoFieldsStr = dumpFields(connectionInfo, wimaxInfoFields);
        String nspFieldsStr = dumpFields(connectedNsp, nspInfoFields);

        // Receives the raw reflected values (boxed numbers, strings or null); the label is the
        // fixed prefix followed by typeName, which is "Wimax" when create builds this provider.
        WimaxInfo result = new WimaxInfo(macAddress, freq, linkSpeed, napId, napIdCompat, nspId, name, rssi, cinr, wimaxState, "Samsung"+typeName, wimaxInfoFieldsStr+nspFieldsStr);

        // Runs after construction because it writes further fields onto result from the toString
        // text.
        fillDetails(result, connectionInfo, connectedNsp);

        return result;
    }

    /**
     * Writes name=value and then a tab for each non-static field, so fields a=1 and b="x" give
     * "a=1<tab>b=x<tab>". A field that cannot be read adds its exception message instead, and a
     * null object gives an empty string.
     */
    private String dumpFields(Object o, Field[] fields) {
        String result = "";
        if (o != null) {
            StringBuffer sb = new StringBuffer();
            for (Field field : fields) {
                if (field != null && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        sb.append(field.getName()).append("=").append(String.valueOf(field.get(o))).append('\t');
                    } catch (Throwable t) {
                        sb.append(t.getMessage()).append('\t');
                    }
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Fills link speed, transmit power, BSID, NSP id, realm and network name by matching labels in
     * the objects' toString text; a label that is absent leaves its field null.
     */
    private void fillDetails(WimaxInfo result, Object connectionInfo, Object connectedNsp) {
        Map<String, String> connectionInfoMap = parseKeyValues(connectionInfo);
        result.ls = connectionInfoMap.get("Link speed");
        result.txPower = connectionInfoMap.get("Tx Power");
        try {
            if (connectionInfo != null) {
                // The BSID runs from after "BSID: " up to the next ", ", so "BSID: 00:11, Link
                // speed: 5" gives "00:11"; when it is the last item with no separator after it,
                // bsid is left unset.
                int index = connectionInfo.toString().indexOf("BSID: ");
                if (index != -1) {
                    int endIndex = connectionInfo.toString().indexOf(", ", index);
                    if (endIndex != -1) {
                        result.bsid = connectionInfo.toString().substring(index + "BSID: ".length(), endIndex);
                    }
                }
                // The NSP text is parsed only inside this branch, so it is skipped when
                // connectionInfo is null even if connectedNsp is not.
                Map<String, String> nspInfoMap = parseKeyValues(connectedNsp);
                result.nsp = nspInfoMap.get("m_nNspId");
                result.extra = nspInfoMap.get("m_strRealm");
                result.nspn = nspInfoMap.get("m_strNetworkName");
            }
        } catch (Throwable t) {
            // Not critical
        }
    }

    /**
     * Splits the toString text on ", " into items and each item on ": ", keeping only items with
     * exactly one separator. Example: "Link speed: 10, Tx Power: 23, raw" gives Link speed=10 and
     * Tx Power=23 and drops raw; a repeated key keeps its last value. A null input gives an empty,
     * unmodifiable map, so get returns null.
     */
    private Map<String, String> parseKeyValues(Object connectionInfo) {
        Map<String, String> connectionInfoMap;
        if( connectionInfo == null) {
            connectionInfoMap = Collections.emptyMap();
        }
        else {
            connectionInfoMap = new HashMap<String, String>();
            String[] o = connectionInfo.toString().split(", ");
            for (String element : o) {
                String[] kv = element.split(": ");
                if (kv.length == 2) {
                    connectionInfoMap.put(kv[0], kv[1]);
                }
            }
        }
        return connectionInfoMap;
    }

    /**
     * IllegalArgumentException means the receiver is not registered, so a second call only lands
     * in these catches.
     */
    @Override
    public void unregisterReceivers(Context context) {
        try {
            context.unregisterReceiver(signalLevelReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        try {
            context.unregisterReceiver(rssiReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Returns true unconditionally; whether WiMAX can be read is decided by isAvailable.
     */
    @Override
    public boolean isSupported() {
        return true;
    }
}
