/*
 * Turns a PreciseCallState into semicolon-separated text of five integers and back, and compares
 * two states field by field. serialize returns null below API 21 or for a null state; parse
 * returns null for null input or fewer than five fields.
 */
package com.brilevex.usage;

import android.os.Build;
import android.telephony.PreciseCallState;

public class PreciseCallStateUtil {
  public static String serialize(Object stateObj) {
    String serialized = null;
    if (Build.VERSION.SDK_INT >= 21) {
      PreciseCallState state = (PreciseCallState) stateObj;
      if (state != null) {
        // Field order is ringing, foreground, background, disconnect cause, precise disconnect
        // cause, the same order parse passes to the constructor.
        serialized = String.format("%d;%d;%d;%d;%d", state.getRingingCallState(), state.getForegroundCallState(), state.getBackgroundCallState(),
                state.getDisconnectCause(), state.getPreciseDisconnectCause());
      }
    }
    return serialized;
  }

  public static PreciseCallState parse(String serialized) {
    PreciseCallState state = null;
    if (serialized != null) {
      // The -1 limit keeps trailing empty fields, so they reach Integer.parseInt and throw
      // NumberFormatException instead of being dropped.
      String[] parts = serialized.split(";", -1);
      if (parts.length >= 5) {
        state = new PreciseCallState(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
      }
    }
    return state;
  }

  public static boolean isDifferent(PreciseCallState oldState, PreciseCallState newState) {
    boolean isDifferent = false;
    if (oldState == null && newState == null) {
      // Do nothing
    } else if (oldState == null || newState == null) {
      isDifferent = true;
    } else {
      if (oldState.getRingingCallState() != newState.getRingingCallState() 
        || oldState.getForegroundCallState() != newState.getForegroundCallState() 
          || oldState.getBackgroundCallState() != newState.getBackgroundCallState() 
          || oldState.getDisconnectCause() != newState.getDisconnectCause() 
          || oldState.getPreciseDisconnectCause() != newState.getPreciseDisconnectCause()) {
            isDifferent = true;
          }
    }
    return isDifferent;
  }

}
