package com.brilevex.usage;

import android.os.Build;
import android.telephony.PreciseDataConnectionState;

public class DataConnectionStateUtil {

  /**
   * Seven fields joined by ';' through %s, so a null string field is written as the text "null"
   * and comes back from parse as that text.
   */
  public static String serialize(Object stateObj) {
    String serialized = null;
    if (Build.VERSION.SDK_INT >= 21) {
      PreciseDataConnectionState state = (PreciseDataConnectionState) stateObj;
      if (state != null) {
        serialized = String.format("%s;%s;%s;%s;%s;%s;%s", state.getDataConnectionState(), state.getDataConnectionNetworkType(), state
                .getDataConnectionAPNType(), state.getDataConnectionAPN(), state.getDataConnectionChangeReason(), state.getDataConnectionLinkProperties(), state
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
        // trip. Fields 0 and 1 must be integers, or NumberFormatException is thrown.
        state = new PreciseDataConnectionState(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2], parts[3], parts[4], null, parts[6]);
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
      if (stringsDiffer(oldState.getDataConnectionAPN(), newState.getDataConnectionAPN())
                || stringsDiffer(oldState.getDataConnectionAPNType(), newState
                        .getDataConnectionAPNType())
              || stringsDiffer(oldState.getDataConnectionChangeReason(), newState
                      .getDataConnectionChangeReason())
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
  private static final boolean stringsDiffer(String s1, String s2) {
    boolean isDifferent = true;
    if (s1 == null && s2 == null) {
      isDifferent = false;
    } else if (s1 != null && s2 != null && s1.equals(s2)) {
      isDifferent = false;
    }
    return isDifferent;
  }
}
