/*
 * Pulls the numeric cause from a LAST_CALL_FAIL_CAUSE log line and sends it to the service along
 * with the line.
 */
package com.brilevex.droppedcalls;

import android.content.Context;
import android.os.Bundle;

import telsavan.log.AppLogger;

public class LastFailCauseParser extends LogLineHandler {

    // [LASTFAILCAUSE]12-31 20:30:14.179 D/GSMBTSRIL( 1539): < LAST_CALL_FAIL_CAUSE { 16} [{ 3} { 32} { 0}]

    public LastFailCauseParser(Context context) {
        super(context, "LASTFAILCAUSE");
    }

    @Override
    public boolean isRelatedLine(String line) {
        return super.isRelatedLine(line) && line.contains("LAST_CALL_FAIL_CAUSE");
    }

    @Override
    public void onLogLine(String line) {

        // Uses the first closing brace, which ends the cause in a line like "<
        // LAST_CALL_FAIL_CAUSE { 16} [{ 3}]": the text between is " 16", trimmed to 16.
        int startIndex = line.indexOf("}");
        if (startIndex != -1) {
            String code = line.substring(line.indexOf("LAST_CALL_FAIL_CAUSE {") + "LAST_CALL_FAIL_CAUSE {".length(), startIndex);
            try {
                // A non-numeric value is logged and nothing is sent.
                int lastFFCCode = Integer.parseInt(code.trim());
                Bundle extras = buildExtras(line);
                extras.putInt("com.brilevex.CHS.EI", lastFFCCode);
                sendToService("com.brilevex.CHS.NLCFC", extras);
            }
            catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(LogLineHandler.class, t);
            }
        }

    }

}
