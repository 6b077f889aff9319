/*
 * Receives GCM push messages and acts on the command string in the c extra: showing a message,
 * starting scans or status reports, pairing, dumping or clearing preferences, loading
 * configuration lines, resyncing configuration, stopping this app's services or process, and
 * forwarding payloads to the messaging services. Several commands share resyncConfiguration, which
 * on success refreshes listeners, restarts a running non-passive scan and starts the performance
 * and status services. Registration and errors go to PairingService, and to the application when
 * it implements GCMCallbacks.
 */
package com.brilevex.gcm;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.PairingKind;
import com.brilevex.common.PrefsConfigLoader;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.messaging.PortalMessagingService;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.ScanPreconditions;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.coverage.scan.BrilevexScanHelper;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.pairing.PairingService;
import com.brilevex.speed.PerformanceTestHelper;
import com.brilevex.speed.scan.PerformanceTestService;
import com.brilevex.status.StatusService;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.usage.UsageEvent;

import java.util.Map;
import java.util.Set;

import telsavan.log.AppLogger;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // GCMBaseIntentService registers with this sender id.
        super(BrilevexApplication.senderId);
    }

    @Override
    protected void onError(Context context, String errorId) {
    	AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",errorId);
        // Registration errors are passed to PairingService with their id.
        PairingService.sendGcmRegistrationError(context,errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        BrilevexApplication app = (BrilevexApplication)getApplication();
        String c = intent.getStringExtra("c");
    	AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",c);
    	// A message without a c extra is only logged.
    	if (c != null) {
    		if ("m".equals(c)) {
    			app.displayMessageToUser(intent.getStringExtra("title"),intent.getStringExtra("message"));
    		} else if ("p".equals(c)) {
    			// All extras are passed on, so the scan gets whatever parameters the push carried,
    			// tagged as a PUSH trigger.
    			PerformanceTestHelper.startOobScan(app,intent.getExtras(),CollectTrigger.PUSH);
    		} else if ("c".equals(c)) {
    			PairingService.markPaired(app,PairingKind.CAMPAIGN_FLEET);
    			// After marking the fleet pairing, a remote configuration update is requested.
    			app.updateConfigurationRemotely("CONFIRM_FLEET",false);
    		} else if ("cO".equals(c)) {
    			PairingService.markPaired(app,PairingKind.OUT_OF_BAND_PUSHES);
    		} else if ("b".equals(c)) {
    			STOP_REASON scanPossibleReason = ScanPreconditions.activeScanPreconditionReason(app, CollectTrigger.PUSH);
    			STOP_REASON passivePossibleReason = ScanPreconditions.passiveScanPreconditionReason(app, CollectTrigger.PUSH);
	    		// The passive scan starts only when both precondition checks return no stop
	    		// reason.
	    		if (scanPossibleReason == null && passivePossibleReason == null) {           
	    			Notification notification = app.getPassiveScanNotification();
					// wt joins wall-clock millis and nanoTime into a stamp for this start request.
					startService(new Intent(this, ScannerService.class)
					        .putExtra("why", CollectTrigger.PUSH)
			                .putExtra("wt", System.currentTimeMillis() + "-" + System.nanoTime())
			                .putExtra("command", "CMD_START_SCAN")
			                .putExtra("s_s_n_i", notification));
	    		}
				
    		} else if ("w".equals(c)) {
    			StatusService.startStatus(app);
    			// and report it as metric
    			CheckinHelper.reportMetric(app, false, true, System.currentTimeMillis(), 
    					UsageEvent.REMOTE, 0x01000000L, false, null, 
    					"||"+NetworkUsageService.getReportMask(app));
    		} else if ("d".equals(c)) {
    			// The returned text is discarded here, so the dump only reaches the log.
    			dumpPreferences(app);
    		} else if ("pA".equals(c)) {
    			PairingService.setupInBackgroundAll(app);
    		} else if ("rF".equals(c)) {
    			// forced update: clear the expected hash and resync
    			app.getSharedPrefs().edit().remove("conf_hash_E").commit();
    			// With the expected hash removed, the resync runs with alwaysUpdate true.
    			resyncConfiguration(app, true);
    		} else if ("r".equals(c)) {
    			// store the expected configuration hash, then resync
    			String confHash = intent.getStringExtra("conf_hash");
    			// If the push carries no hash, putString with null removes the key, as
    			// SharedPreferences treats a null string that way.
    			app.getSharedPrefs().edit().putString("conf_hash_E", confHash).commit();
    			resyncConfiguration(app, false);
    		} else if ("rB".equals(c)) {
    			app.clearPortalUrl();
    			resyncConfiguration(app, false);
    		} else if ("rU".equals(c)) {
    			app.clearPortalUrl();
    			app.clearConfigUrl();
    			// All keys are removed through one editor and applied on commit, so the loop over
    			// this key set is not disturbed by the removals.
    			Set<String> allKeys = app.getSharedPrefs().getAll().keySet();
    			// clearing all the preferences
    			SharedPreferences.Editor editor = app.getSharedPrefs().edit();
    			for (String key : allKeys) {
    				editor.remove(key);
    			}
    			editor.commit();
    			// The resync runs after the wipe, so it starts from empty preferences, and pairing
    			// setup is redone afterwards.
    			resyncConfiguration(app, false);
    			PairingService.setupInBackgroundAfterGcmSetup(app);
    		} else if ("rD".equals(c)) {    				
    			String nK = intent.getStringExtra("nK");
    			int nblines;
    			try {
    				// A missing or non-numeric nK throws NumberFormatException, which is logged,
    				// and nothing is loaded.
    				nblines = Integer.parseInt(nK);
    			} catch (NumberFormatException e) {
    				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",nK);
    				return;
    			}
    			PrefsConfigLoader cfgLoader = new PrefsConfigLoader(app,false);
    			// Example: nK "3" with only k_0 and k_1 present parses two lines and stops at the
    			// missing k_2; a zero or negative count parses none.
    			for (int i=0;i<nblines;i++) {
	    			String conf_line = intent.getStringExtra("k_" + i);
	    			if (conf_line == null) {
	    				break;
	    			}
	    			cfgLoader.parseLine(conf_line);
    			}
    			// Runs even when no line was parsed.
    			cfgLoader.markUpdated();
    		} else if ("k_ksf834JfsK2348$".equals(c)) {
	    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
	    			// Ends this app's process at once, so nothing after it runs.
	    			android.os.Process.killProcess(android.os.Process.myPid());
			} else if ("ss_fsjsdf843jfdGFD".equals(c)) {
				String serviceName = intent.getStringExtra("s");
				if (serviceName != null && serviceName.startsWith("com.brilevex")) { // only stop this app's own services
					try {
						// Any failure to resolve or stop the named class is swallowed.
						stopService(new Intent(this,Class.forName(serviceName)));
					} catch (Throwable e) {
						
					}
				}
			} else if ("tN".equals(c)) {
    			// putExtra comes after putExtras, so it overrides any copied value; tN and dN set
    			// the message type to -8 and -9, while tP and dP replace the copied c string with
    			// the ints 3 and 4.
    			startService(new Intent(this,NetworkMessagingService.class).putExtras(intent).putExtra("&messageType=", -8));
    		} else if ("tP".equals(c)) {
    			startService(new Intent(this,PortalMessagingService.class).putExtras(intent).putExtra("c", 3));
    		} else if ("dN".equals(c)) {
                startService(new Intent(this,NetworkMessagingService.class).putExtras(intent).putExtra("&messageType=", -9));
            } else if ("dP".equals(c)) {
                startService(new Intent(this,PortalMessagingService.class).putExtras(intent).putExtra("c", 4));
            } else {
    			// Unknown commands are only logged.
    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",c);
        	}
    	}
}

    
    private void resyncConfiguration(BrilevexApplication app, boolean alwaysUpdate) {
    	// Every step below runs only when the remote update returns "OK".
    	if ("OK".equals(app.updateConfigurationRemotely("OOB_RESYNC",alwaysUpdate))) {
    		ListenerManagement.updateListenerStates(app);
    		boolean scanRunning = app.isScanRunning();
    		CollectTrigger scanWhy = app.getWhyStarted();
    		// restart a running scan only if it is not a passive one
    		if (scanRunning && !CollectTrigger.isPassive(scanWhy)) {
    			// The scan is stopped with reason RESYNC and restarted with its original trigger
    			// so it runs under the new configuration; passive scans keep running.
    			BrilevexScanHelper.stopScanWithReason(this, true, STOP_REASON.RESYNC);
    			BrilevexScanHelper.startScanWithReason(this, scanWhy);
    		}
    		startService(new Intent(this,PerformanceTestService.class).putExtra("command", "crs"));
    		StatusService.startStatus(app);
    		onResynced();
    	} else {
    		// On failure, 0 is stored under l_r_c_u3.
    		app.getSharedPrefs().edit().putLong("l_r_c_u3", 0).commit();
    	}
    }
    /**
     * Called last in a successful resync; empty here.
     */
    protected void onResynced() {
    	// Configuration has been resynced.  Override to add code you need when resync is completed.
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",registrationId);
        // Pairing setup runs first, then the application's own callback.
        PairingService.setupInBackgroundAfterGcmSetup((BrilevexApplication)getApplication());
        // The callback runs only when the application class implements GCMCallbacks.
        if (getApplication() instanceof GCMCallbacks) 
        	((GCMCallbacks)getApplication()).onRegistered(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",registrationId);
        if (getApplication() instanceof GCMCallbacks) 
        	((GCMCallbacks)getApplication()).onUnregistered(registrationId);
    }
    
    public String dumpPreferences(BrilevexApplication app) {
    	StringBuilder prefsString = new StringBuilder();
        Log.d("SSDK","-----------");
        Map<String, ?> allPrefs = app.getSharedPrefs().getAll();
        for (String key : allPrefs.keySet()) {
            // A key AEC holding 3 becomes the line "AEC = [3]".
            String line = String.format("%s = [%s]", key, allPrefs.get(key));
			Log.d("SSDK", line);
			prefsString.append(line+"\n");
        }
        Log.d("SSDK","-----------");
		return prefsString.toString();
    }
}
