/*
 * Builds the scanner that matches the device. When a telephony service exists, it probes for the
 * SignalStrength class by reflection and uses SignalStrengthReporter if that succeeds. If the
 * probe fails, GSM phones get a GsmScanner and other phones get an anonymous AbstractScanner whose
 * reportCellInfo simply returns true. Without a telephony service, the same anonymous fallback is
 * used. Every variant receives the application's screen-off warning intent, but only
 * SignalStrengthReporter gets hasGpsLoc, and the anonymous fallbacks pass null for the noise-stop
 * flag.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brilevex.common.BrilevexApplication;

/**
 * Creates the scanner class matching the phone's capabilities.
 */
public class ScannerFactory {
    public static AbstractScanner createScanner(Context context,
                                                boolean hasGpsLoc,
                                                Intent deliverResultsToThisIntent,
                                                BrilevexApplication application,
                                                ScanResultListener progressReporter,
                                                boolean onMap,
                                                Boolean stopCollectWhenNoiseIsDetected,
                                                boolean allowAlerts) {

        AbstractScanner collector;
        // Fetched once and handed to whichever scanner is built.
        final Intent intent = application.getScreenOffWarningActivityIntent();
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            try {
                // Fails when the SignalStrength class is not available
                Class.forName("android.telephony.SignalStrength").newInstance();
                // The probe instance is discarded. Because this constructor is also inside the
                // try, any Throwable it raises also sends control to the fallback scanners.
                collector = new SignalStrengthReporter(context, hasGpsLoc, deliverResultsToThisIntent, application, progressReporter, onMap, stopCollectWhenNoiseIsDetected, intent, allowAlerts);
            } catch (Throwable t) {
                // Reached when the probe or the SignalStrengthReporter constructor fails; the
                // phone type then picks GsmScanner or the generic fallback.
                if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
                    collector = new GsmScanner(context, deliverResultsToThisIntent, application, progressReporter, onMap, stopCollectWhenNoiseIsDetected, intent, allowAlerts);
                else
                    collector = new AbstractScanner(context, deliverResultsToThisIntent, application, progressReporter, onMap, null, intent, allowAlerts){
						// Reports success without collecting any cell data, so scans on these
						// devices carry no cell information from this method.
						@Override protected boolean reportCellInfo(boolean bootstrapIdent) {
							return true;
						}
					};
            }
        } else {
            // No telephony service: the same anonymous scanner that reports no cell info is used.
            collector = new AbstractScanner(context, deliverResultsToThisIntent, application, progressReporter, onMap, null, intent, allowAlerts){
				@Override protected boolean reportCellInfo(boolean bootstrapIdent) {
					return true;
				}
			};
        }
        return collector;
    }
}
