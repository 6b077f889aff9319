/*
 * Turns a GET_CURRENT_CALLS log line, which lists each current call in square brackets, into one
 * service message per call and then a closing message with all call indexes. Each per-call message
 * carries the line's timestamp prefix with that call's text, its index and type-of-address
 * numbers, and a call id string. It also carries up to four boolean flags, each added only when
 * its marker is present.
 */
package com.brilevex.droppedcalls;

import android.content.Context;
import android.os.Bundle;

public class CurrentCallsParser extends LogLineHandler {

    // [GET_CURRENT_CALLS]12-30 23:47:29.639 D/GSMBTSRIL( 1539): < GET_CURRENT_CALLS[id=0,toc=0,norm,nonvoc,nopriv,nonevp] [id=1,toa=161,[REDACTED],conf,voc,priv,noevp]
    // [GET_CURRENT_CALLS]12-31 14:25:18.939 D/GSMBTSRIL( 1539): < GET_CURRENT_CALLS[id=0,toc=1,conf,voc,priv,evp,mt][id=1,toc=0,norm,nonvoc,priv,noevp]
    // [GET_CURRENT_CALLS]12-31 14:28:47.249 D/GSMBTSRIL( 1539): < GET_CURRENT_CALLS[id=1,toc=1,conf,voc,priv,evp,mt][id=1,toc=0,norm,nonvoc,nopriv,noevp]

    public CurrentCallsParser(Context context) {
        super(context, "GET_CURRENT_CALLS");
    }

    /**
     * Requires the "< GET_CURRENT_CALLS" text on top of the base tag check.
     */
    @Override
    public boolean isRelatedLine(String line) {
        return super.isRelatedLine(line) && line.contains("< GET_CURRENT_CALLS");
    }

    @Override
    public void onLogLine(String line) {
        // Takes the first 19 characters, the width of a timestamp such as 11-07 23:46:28.169 plus
        // one; a shorter line throws StringIndexOutOfBoundsException.
        String dpNow = line.substring(0, "11-07 23:46:28.169".length() + 1);
        // Entries are split on "]" followed by "[", with or without one space between. For example,
        // "[id=0,...] [id=1,...]" and "[id=0,...][id=1,...]" both yield two parts.
        String [] parts = line.split("\\] ?\\[");
        // A line with no id= at all lists no calls, so only the closing message with an empty id
        // array is sent.
        if (line.indexOf("id=") == -1) {
            parts = new String [0];
        }
        // Parallel to parts; a part with no parsable id is skipped and leaves 0 in its slot.
        int [] ids = new int [parts.length];
        int i = -1;
        for (String part : parts) {
            i++;
            Integer eventIndex = parseIntBetween(part, "id=", ",");
            if (eventIndex == null) continue;

            // Save the event index for future use
            ids[i] = eventIndex;

            Integer  eventToa = parseIntBetween(part, "toa=", ",");
            String   eventCallId = substringBetween(part, eventIndex + ",", ",");

            // Each flag stays null when neither of its markers appears, so its key is left out of
            // the message; these markers match only with a comma on both sides.
            Boolean eventIsConference = null;
            if (part.contains(",conf,")) {
                eventIsConference = true;
            }
            else if (part.contains(",norm,")) {
                eventIsConference = false;
            }

            Boolean eventIsVoice = null;
            if (part.contains(",voc,")) {
                eventIsVoice = true;
            }
            else if(part.contains(",nonvoc,")) {
                eventIsVoice = false;
            }

            Boolean eventIsEP = null;
            if (part.contains(",evp,")) {
                eventIsEP = true;
            }
            else if(part.contains(",noevp,")) {
                eventIsEP = false;
            }

            Boolean eventIsIncoming = null;
            // The incoming marker is often last in a part, so it is also matched before a closing
            // bracket or at the end, since the split removes the brackets between calls.
            if (part.contains(",mt,") || part.contains(",mt]") || part.endsWith(",mt")) {
                eventIsIncoming = true;
            }
            else if (part.contains(",mo,") || part.contains(",mo]") || part.endsWith(",mo")) {
                eventIsIncoming = false;
            }

            // Prefixing the timestamp gives every per-call message the line's time.
            Bundle extras = buildExtras(dpNow + part);
            if (eventIsConference != null) extras.putBoolean("com.brilevex.CHS.EB", eventIsConference);
            if (eventIsVoice      != null) extras.putBoolean("com.brilevex.CHS.EB2", eventIsVoice);
            if (eventIsEP         != null) extras.putBoolean("com.brilevex.CHS.EB3", eventIsEP);
            if (eventIsIncoming   != null) extras.putBoolean("com.brilevex.CHS.EB4", eventIsIncoming);
            if (eventIndex        != null) extras.putInt("com.brilevex.CHS.EI", eventIndex);
            if (eventToa          != null) extras.putInt("com.brilevex.CHS.EI2", eventToa);
            if (eventCallId       != null) extras.putString("com.brilevex.CHS.ES", eventCallId);
            sendToService("com.brilevex.CHS.NGCCR", extras);

        }

        // finally, send the complement
        Bundle finalMessage = buildExtras(line);
        // Sent last, after every per-call message, with the whole line and the collected indexes.
        finalMessage.putIntArray("com.brilevex.CHS.EIA", ids);
        sendToService("com.brilevex.CHS.NGCCRFC", finalMessage);
    }
}
