/*
 * Finds the disconnect cause in an onDisconnect log line and sends it to the service as a string.
 * It uses the first enum cause name found anywhere in the line, else the value after "cause=" or
 * "cause = ", else the placeholder.
 */
package com.brilevex.droppedcalls;

import android.content.Context;
import android.os.Bundle;

public class OnDisconnectParser extends LogLineHandler {

    public OnDisconnectParser(Context context) {
        super(context, "ONDISCONNECT");
    }

    @Override
    public boolean isRelatedLine(String line) {
        return super.isRelatedLine(line) && line.contains("onDisconnect") && line.contains("cause");
    }

    @Override
    public void onLogLine(String line) {
        String cause = null;
        if (line != null) {
            // Names are tried in array order and the first one contained wins, so a name that is
            // part of a longer one can match first. Lines containing "Direct contents" never match
            // here, and an empty name list goes straight to text extraction.
            for (String causeName : DisconnectCauses.getInstance().getCauseNames()) {
                if (line.contains(causeName) && !line.contains("Direct contents")) {
                    cause = causeName;
                    break;
                }
            }
        }
        if (cause == null && line != null) {
            // Extract the cause value from the line
            int causeIndex = line.indexOf("cause=");
            int causeIndexAlt = line.indexOf("cause = ");
            if (causeIndex != -1) {
                // Example: "cause=16, id=2" stops at the comma, which comes before the space, and
                // gives "16".
                int endIndex1 = line.indexOf(",", causeIndex);
                int endIndex2 = line.indexOf(" ", causeIndex);
                // The value ends at the earlier of the next comma or space, or at the end of the
                // line when neither follows.
                int endIndex = (endIndex1 == -1 || (endIndex2 != -1 && endIndex2 < endIndex1)) ? endIndex2 : endIndex1;
                if (endIndex == -1) {
                    endIndex = line.length();
                }
                cause = line.substring(causeIndex + "cause=".length(), endIndex).trim();
            }
            else if (causeIndexAlt != -1){
                // The search starts after "cause = " so its own spaces are not taken as the end;
                // "cause = 31" at the end of the line gives "31".
                int endIndex1 = line.indexOf(",", causeIndexAlt + "cause = ".length());
                int endIndex2 = line.indexOf(" ", causeIndexAlt + "cause = ".length());
                int endIndex = (endIndex1 == -1 || (endIndex2 != -1 && endIndex2 < endIndex1)) ? endIndex2 : endIndex1;
                if (endIndex == -1) {
                    endIndex = line.length();
                }
                cause = line.substring(causeIndexAlt + "cause = ".length(), endIndex).trim();
            }
            else {
                // A line with neither form, such as one with "cause:", gets the placeholder.
                cause = "BRILEVEX_?";
            }
        }
        Bundle extras = buildExtras(line);
        extras.putString("com.brilevex.CHS.ES", cause);
        sendToService("com.brilevex.CHS.NOD", extras);
    }
}
