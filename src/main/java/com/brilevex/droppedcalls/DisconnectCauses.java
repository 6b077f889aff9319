/*
 * Singleton holding three lookup tables for call disconnect reasons, filled once when the class
 * loads. The first is a fixed set of cause names that keep a call from being reportable. The
 * second holds the names of the platform's disconnect cause enum, and the third maps numeric call
 * fail cause codes to field names. The last two come from reflection over internal telephony
 * classes and stay empty when those classes cannot be read.
 */
package com.brilevex.droppedcalls;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class DisconnectCauses {

    private static final DisconnectCauses instance = new DisconnectCauses();

    public static DisconnectCauses getInstance() {
        return instance;
    }

    private Set<String> knownCauses = new HashSet<String>();

    private String [] causeNames = new String [0];

    private SparseArray<String> failCauses = new SparseArray<String>();

    private DisconnectCauses() {
        // Causes that do not make a call reportable
        knownCauses.add("UNOBTAINABLE_NUMBER");

        knownCauses.add("NORMAL_CLEARING");
        knownCauses.add("NORMAL_UNSPECIFIED");
        knownCauses.add("USER_BUSY");
        knownCauses.add("ICC_ERROR");
        knownCauses.add("INCOMING_REJECTED");
        knownCauses.add("BUSY");
        knownCauses.add("LOCAL");
        knownCauses.add("NORMAL");
        knownCauses.add("INCOMING_MISSED");

        Class<?> disconnectCause = null;

        knownCauses.add("INVALID_NUMBER");
        knownCauses.add("CDMA_NOT_EMERGENCY");
        // A name added twice, as here, is stored once by the set.
        knownCauses.add("UNOBTAINABLE_NUMBER");
        knownCauses.add("NO_ANSWER");
        knownCauses.add("USER_ALERTING_NO_ANSWER");
        knownCauses.add("NORMAL_UNSPECIFIED");
        knownCauses.add("NO_USER_RESPONDING");
        knownCauses.add("CALL_ENDED");

        try {
            disconnectCause = Class.forName("com.android.internal.telephony.Connection$DisconnectCause");
        } catch (Throwable t) {
        }
        // This later lookup runs only when the first found no class.
        try {
            if (disconnectCause == null) disconnectCause = Class.forName("android.telephony.DisconnectCause");
        } catch (Throwable t) {
        }

        if (disconnectCause != null) {
            try {
                // getEnumConstants gives null when the class is not an enum; the exception that
                // follows is caught before causeNames is replaced, so it stays an empty array.
                Object [] enumConstants = disconnectCause.getEnumConstants();
                causeNames = new String [enumConstants.length];
                for (int i = 0; i < enumConstants.length; i++) {
                    causeNames[i] = String.valueOf(enumConstants[i]);
                }
            } catch (Throwable t) {
            }
        }

        // Reflect static fail cause codes
        try {
            Class<?> gsmCallFailCause = Class.forName("com.android.internal.telephony.gsm.CallFailCause");
            // Each field is read as a static int; the first that is not one throws, and the catch
            // ends the loop for that class while keeping the codes added before it.
            for (Field field : gsmCallFailCause.getDeclaredFields()) {
                failCauses.put(field.getInt(null), field.getName());
            }
        } catch (Throwable t) {
        }
        try {
            // Read after the GSM table, so a code present in both ends up with the CDMA name.
            Class<?> cdmaCallFailCause = Class.forName("com.android.internal.telephony.cdma.CallFailCause");
            for (Field field : cdmaCallFailCause.getDeclaredFields()) {
                failCauses.put(field.getInt(null), field.getName());
            }
        } catch (Throwable t) {
        }

            StringBuilder stb = new StringBuilder("DroppedCallCauses() - Found the following CallFailCauses : ");
            for (int i = 0; i < failCauses.size(); i++) {
                stb.append(" ");
                stb.append(failCauses.keyAt(i));
                stb.append(" = ");
                stb.append(failCauses.valueAt(i));
            }
    }

    /**
     * Exact, case-sensitive match against the fixed set.
     */
    public boolean isKnownCause(String cause) {
        return knownCauses.contains(cause);
    }

    /**
     * Returns the internal array in enum declaration order; callers must not change it.
     */
    public String [] getCauseNames() {
        return causeNames;
    }

    /**
     * Null for any code that neither fail cause class declared.
     */
    public String getFailCause(int cause) {
        return failCauses.get(cause);
    }
}
