package com.brilevex.usage;

import android.os.Build;
import android.telephony.PreciseDataConnectionState;

public class DataConnectionStateUtil {

  /**
   * Seven fields joined by ';' through %s, so a null string field is written as the text "null"
   * and comes back from parse as that text. The platform no longer gives a change reason, so field
   * 4 is always "null".
   */
  public static String serialize(Object stateObj) {
    String serialized = null;
    if (Build.VERSION.SDK_INT >= 21) {
      PreciseDataConnectionState state = (PreciseDataConnectionState) stateObj;
      if (state != null) {
        serialized = String.format("%s;%s;%s;%s;%s;%s;%s", state.getDataConnectionState(), state.getNetworkType(), state
                .getDataConnectionApnTypeBitMask(), state.getDataConnectionApn(), null, state.getLinkProperties(), state
                .getDataConnectionFailCause());
      }
    }
    return serialized;
  }

  public static PreciseDataConnectionState parse(String serialized) {
    PreciseDataConnectionState state = null;
    if (serialized != null) {
      String[] parts = serialized.split(";", -1);
      if (parts.length >= 7) {
        // Field 5 (link properties) is skipped and passed as null, so it does not survive a round
        // trip. Fields 0, 1, 2 and 6 must be integers, or NumberFormatException is thrown.
        state = new PreciseDataConnectionState(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3], null, Integer.parseInt(parts[6]));
      }
    }
    return state;
  }

  /**
   * Two nulls are equal and one null differs. Network type and link properties are not compared.
   */
  public static boolean isDifferent(PreciseDataConnectionState oldState, PreciseDataConnectionState newState) {
    boolean isDifferent = false;
    if (oldState == null && newState == null) {
    } else if (oldState == null || newState == null) {
      isDifferent = true;
    } else {
      if (stringsDiffer(oldState.getDataConnectionApn(), newState.getDataConnectionApn())
                || stringsDiffer(oldState.getDataConnectionApnTypeBitMask(), newState
                        .getDataConnectionApnTypeBitMask())
                || stringsDiffer(oldState.getDataConnectionFailCause(), newState
                        .getDataConnectionFailCause())
                || oldState.getDataConnectionState() != newState
                        .getDataConnectionState()) {
            isDifferent = true;
          }
    }
    return isDifferent;
  }

  /**
   * Null-safe equality in which two nulls count as equal.
   */
  private static final boolean stringsDiffer(Object s1, Object s2) {
    boolean isDifferent = true;
    if (s1 == null && s2 == null) {
      isDifferent = false;
    } else if (s1 != null && s2 != null && s1.equals(s2)) {
      isDifferent = false;
    }
    return isDifferent;
  }
}
