/*
 * Listens for telephony signal-strength and service-state changes, turns each new reading into a
 * coarse level and a neighbour-cell summary on the shared application object, and pushes GSM,
 * CDMA, LTE and WiMAX snapshots to the scan listener. Telephony accessors that vary between
 * platform versions are looked up once by reflection in the constructor. They are later called
 * through invokeSafely, which turns any failure into null. Readings arrive from the phone state
 * listener or, below API 14, from a broadcast; handleSignalStrength drops repeats and
 * updateSignalLevel computes the level, then calls reportCellInfo when the stored radio value
 * changed or a report is forced. The home CDMA identity and the LTE-seen flag are kept in shared
 * preferences across instances, and stop unregisters the receivers and saves the LTE state.
 */
package com.brilevex.coverage.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.brilevex.NetworkType;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.lte.LteSignalReader;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.coverage.scan.wimax.WimaxProvider;
import com.brilevex.pps.LocationFix;
import telsavan.cell.CellInfoUtil;
import telsavan.log.AppLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Relies on state inherited from AbstractScanner (telephony, serviceState, reporter, started,
 * startTime and the last-reported position fields) and on its shouldReport gate before each kind
 * of report.
 */
public class SignalStrengthReporter extends AbstractScanner {

	/**
	 * Latest reading, typed as Object because it comes either as a SignalStrength from the
	 * listener or from the reflective newFromBundle call on legacy platforms; null until the first
	 * reading, and reportCellInfo returns false while it is null.
	 */
	private Object signalStrength;
	/**
	 * Reading last passed through updateSignalLevel; handleSignalStrength compares against it with
	 * equals so an unchanged reading is not processed twice.
	 */
	private Object previousSignalStrength;

	// Placeholder for the cell fields a report carries when no reading exists
	private static final Integer NO_VALUE = -1;

	/**
	 * Home CDMA identity loaded by loadHomeSettings, null when never stored; saveHomeIdentity
	 * fills it once, and only while not roaming.
	 */
	private Integer homeNetworkId;
	private Integer homeSystemId;
	// CDMA system and network IDs last reported
	private Integer systemId;
	private Integer networkId;
	// GSM operator last seen, reused while the cell is unknown
	private String lastGsmOperator;
	private String lastGsmOperatorName;
	/**
	 * CDMA operator code and name copied from the last fresh CDMA scan and reused when
	 * app.currentNetworkType is -3.
	 */
	private String networkOperator;
	private String networkOperatorName;
	private String homeMcc;
	private String homeCarrierName;
	
	/**
	 * Set in the constructor's finally block: the roaming flag needs the four ServiceState
	 * indicator getters, and the all-CDMA flag also needs the three CdmaCellLocation ID getters;
	 * reportCellInfo sends no CDMA snapshot unless hasAllCdmaMethods is true.
	 */
	private boolean hasCdmaRoamingMethods = false;
	private boolean hasAllCdmaMethods = false;
	/**
	 * When true, GSM readings feed app.allowedTypes until it holds two entries, and a reading of
	 * 99 tries the signal-bar fallback.
	 */
	private boolean intensiveCollection = true;
	/**
	 * Written by readCdmaCellIds on each CDMA report; each is reset to null before reading, so a
	 * failed reflective call leaves null rather than an older value.
	 */
	Integer cdmaRoamingIndicator = null;
	Integer cdmaDefaultRoamingIndicator = null;
	Integer cdmaEriIconIndex = null;
	Integer cdmaEriIconMode = null;
	Integer cdmaSystemId = null;
	Integer cdmaNetworkId = null;
	Integer cdmaBaseStationId = null;
	
	// API levels below 14
	boolean isLegacySdk = android.os.Build.VERSION.SDK_INT < 14;
	/**
	 * Limits WiMAX failures to one crash report per instance; later failures are only logged.
	 */
	private boolean wimaxErrorReported = false;
	
	// indicate that the device is using GSM level bar icon instead of true dbm
	private boolean usingGsmSignalBar = false;
	
	/**
	 * Reads LTE values out of the current signalStrength object for updateLteDataSignal.
	 */
	private LteSignalReader lteProbe = null;
	/**
	 * Whether an LTE network type has been observed for the current subscriber; restored in the
	 * constructor, set by updateLteDataSignal and written back in stop through persistLteState.
	 */
	private boolean lteSeen = false;
	private String lteSeenImsi;
	
	// Infos to lookup the signal strength object
	private Class<?> signalStrengthClass;
    /**
     * Static so the static describeSignalStrength can reuse the accessible field list; the
     * constructor overwrites it, and the describer fills it lazily when no instance has yet.
     */
    private static Field[] signalStrengthFields;
	
	// Methods loaded by reflection
	private Method newFromBundleMethod;
	private Method isGsmMethod;
	private Method getGsmSignalBarMethod;
	private Method neighborLacMethod;
	private Method neighborPscMethod;
	private Method neighborNetworkTypeMethod;
	private Method gsmSignalStrengthMethod;
	private Method gsmBitErrorRateMethod;
	private Method gsmPscMethod;
	private Method cdmaDbmMethod;
	private Method cdmaEcioMethod;
	private Method evdoDbmMethod;
	private Method evdoEcioMethod;
	private Method evdoSnrMethod;
	private Method radioTechnologyMethod;
	private Method systemIdMethod;
	private Method networkIdMethod;
	private Method baseStationIdMethod;

	// Methods to access roaming indicators (optional)
	private Method cdmaRoamingIndicatorMethod;
	private Method cdmaDefaultRoamingIndicatorMethod;
	private Method cdmaEriIconIndexMethod;
	private Method cdmaEriIconModeMethod;
	
	// Signal strength broadcast receiver for API levels below 14
	private BroadcastReceiver signalReceiver;
	
	/**
	 * Source of WiMAX data; its callback reports through updateWimaxSignal and stop unregisters
	 * its receivers.
	 */
	private WimaxProvider wimaxMonitor;

    /**
     * Restores persisted state, resolves the reflective accessors, then subscribes to telephony
     * events, so the CDMA and roaming flags are already computed when the first listener callback
     * reaches reportCellInfo.
     */
    public SignalStrengthReporter(final Context context, boolean intensiveCollection, Intent gpsReceiver,
            final BrilevexApplication application, ScanResultListener listener, boolean skipNetworkReporting, Boolean startedByApplication,
            Intent broadcastIntent, boolean hasWifiAvailable) {
		super(context, gpsReceiver, application, listener, skipNetworkReporting, startedByApplication, broadcastIntent, hasWifiAvailable);

		lteProbe = new LteSignalReader(context);

		this.intensiveCollection = intensiveCollection;
		
		// Runs before the fields below are seeded, since systemId, networkId, carrierName and
		// mccMnc start from the stored home values.
		loadHomeSettings();

        // Restore lte indicator
        lteSeen = application.getSharedPrefs().getBoolean("com.brilevex.LTE_SEEN", false);
        // A null subscriber ID skips the comparison, so the restored flag is kept as it is.
        String imsi = telephony.getSubscriberId();
        lteSeenImsi = application.getSharedPrefs().getString("com.brilevex.LTE_SEEN_IMSI", null);
        if (imsi != null) {
            // On a different subscriber, or when none was stored, the flag is cleared and the new
            // subscriber is saved at once, so an LTE flag saved for another subscriber is not
            // reused.
            if (lteSeenImsi == null || !imsi.equals(lteSeenImsi)) {
                // Another IMSI
                lteSeen = false;
                lteSeenImsi = imsi;
                SharedPreferences.Editor editor = application.getSharedPrefs().edit();
                editor.putBoolean("com.brilevex.LTE_SEEN", lteSeen);
                editor.putString("com.brilevex.LTE_SEEN_IMSI", lteSeenImsi);
                editor.commit();
            }
        }

		// Until a fresh CDMA scan arrives, reports fall back to the home identity; all four values
		// are null on a first run.
		this.systemId = homeSystemId;
		this.networkId = homeNetworkId;
		this.carrierName = homeCarrierName;
		this.mccMnc = homeMcc;

		// The field list and newFromBundle serve describing readings and the legacy broadcast; a
		// failure here goes once to the crash reporter through logFailure.
		try {
			Class<?> partSignalStrengthClass = Class.forName("android.telephony.SignalStrength");
			signalStrengthClass = partSignalStrengthClass;

            // Fields are made accessible once here so describeSignalStrength can read private
            // values.
            signalStrengthFields = partSignalStrengthClass.getDeclaredFields();
            for (Field f : signalStrengthFields)
                f.setAccessible(true);
            
			newFromBundleMethod = signalStrengthClass.getMethod("newFromBundle", Bundle.class);

			isGsmMethod = findMethod(signalStrengthClass, "isGsm");
		} catch (Throwable e) {
			logFailure(e, GsmCellLocation.class, "FAILED TO GET SIGNAL STRENGTH");
		}
		// getGsmSignalBar is optional; when it is missing, a GSM reading of 99 in intensive mode
		// sets the level to -1.
		try {
			getGsmSignalBarMethod = signalStrengthClass.getMethod("getGsmSignalBar");
		} catch (Throwable e) {
			// Ignore
		}
		
		// When getNetworkType is absent, updateSignalLevel skips the neighbour summary entirely.
		try {
			// Retrieve them if they exist
			neighborLacMethod = findMethod(NeighboringCellInfo.class, "getLac");
			neighborPscMethod = findMethod(NeighboringCellInfo.class, "getPsc");
			neighborNetworkTypeMethod = findMethod(NeighboringCellInfo.class, "getNetworkType");
		} catch (Throwable e) {
			// Ignore
		}
		
		// findMethod returns null for missing getters; invokeSafely then yields null for that
		// value instead of failing the report.
		gsmSignalStrengthMethod = findMethod(signalStrengthClass, "getGsmSignalStrength");
		gsmBitErrorRateMethod = findMethod(signalStrengthClass, "getGsmBitErrorRate");
		
		gsmPscMethod = findMethod(GsmCellLocation.class, "getPsc");

		cdmaDbmMethod = findMethod(signalStrengthClass, "getCdmaDbm");
		cdmaEcioMethod = findMethod(signalStrengthClass, "getCdmaEcio");

		evdoDbmMethod = findMethod(signalStrengthClass, "getEvdoDbm");
		evdoEcioMethod = findMethod(signalStrengthClass, "getEvdoEcio");
		evdoSnrMethod = findMethod(signalStrengthClass, "getEvdoSnr");
		
		Class<?> cdmaCellLocationClass = null;
		try {
			radioTechnologyMethod = findMethod(ServiceState.class, "getRadioTechnology");
			
			cdmaCellLocationClass = Class.forName("android.telephony.cdma.CdmaCellLocation");

			// Alternative spellings are tried in order, and the first one present wins.
			systemIdMethod = findMethod(cdmaCellLocationClass, "getSystemId");
			if (systemIdMethod == null)
				systemIdMethod = findMethod(cdmaCellLocationClass, "getSystemID");
			if (systemIdMethod == null)
				systemIdMethod = findMethod(cdmaCellLocationClass, "getSytemID");
			
			networkIdMethod = findMethod(cdmaCellLocationClass, "getNetworkId");
			if (networkIdMethod == null)
				networkIdMethod = findMethod(cdmaCellLocationClass, "getNetworkID");
			
			baseStationIdMethod = findMethod(cdmaCellLocationClass, "getBaseStationId");
			if (baseStationIdMethod == null)
				baseStationIdMethod = findMethod(cdmaCellLocationClass, "getBaseStationID");
			
			// Optional roaming methods
			cdmaRoamingIndicatorMethod = findMethod(ServiceState.class, "getCdmaRoamingIndicator");
			cdmaDefaultRoamingIndicatorMethod = findMethod(ServiceState.class, "getCdmaDefaultRoamingIndicator");
			cdmaEriIconIndexMethod = findMethod(ServiceState.class, "getCdmaEriIconIndex");
			cdmaEriIconModeMethod = findMethod(ServiceState.class, "getCdmaEriIconMode");
		} catch (Throwable e) {
			// Any throw clears the three ID getters, which also makes hasAllCdmaMethods false
			// below.
			systemIdMethod = null;
			networkIdMethod = null;
			baseStationIdMethod = null;
			
			logFailure(e, cdmaCellLocationClass, "FAILED TO GET METHODS : ");
		} finally {
			// Evaluated in finally so the flags reflect whichever lookups succeeded, even after a
			// throw.
			if (systemIdMethod != null && 
					networkIdMethod != null && 
					baseStationIdMethod != null &&
					cdmaRoamingIndicatorMethod != null &&
					cdmaDefaultRoamingIndicatorMethod != null &&
					cdmaEriIconIndexMethod != null &&
					cdmaEriIconModeMethod != null)
				hasAllCdmaMethods = true;
			
			if (cdmaRoamingIndicatorMethod != null &&
					cdmaDefaultRoamingIndicatorMethod != null &&
					cdmaEriIconIndexMethod != null &&
					cdmaEriIconModeMethod != null)
				hasCdmaRoamingMethods = true;
		}

		// Signal strength events are only requested from API 14 on; earlier platforms use the
		// broadcast registered below.
		if (telephony != null) {
		    int events = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE;
		    if (!isLegacySdk) {
		        events = events | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		    }
			telephony.listen(this, events);
		}
		
		if (isLegacySdk) {
			// Older versions get signal strength changes through a broadcast
			try {
				// The broadcast extras are rebuilt into a SignalStrength through the static
				// newFromBundle, hence the null target, and then take the same dedupe path as
				// listener readings.
				signalReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							signalStrength = invokeSafely(newFromBundleMethod, null, intent.getExtras());
							handleSignalStrength();
						} catch (Throwable e) {
							AppLogger.getInstance().writeThrowable(SignalStrengthReporter.this, e);
						}
					}
				};
				
				context.registerReceiver(
						signalReceiver, 
						new IntentFilter("android.intent.action.SIG_STR"));
			} catch (Throwable e) {
				// A registration failure is reported but construction continues; stop ignores an
				// IllegalArgumentException when unregistering.
				com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
			}
		}

		// Reset statistics
		application.lastSampleTs = System.currentTimeMillis();
		application.sampleSize = 0;
		application.cellTotal = System.currentTimeMillis();
		application.cellCount = 0;
		
		// The WiMAX callback updates application counters on every change but reports only when
		// shouldReport passes against lastReportedPps.
		wimaxMonitor = WimaxProvider.create(context, new WimaxProvider.Callback() {
            
            @Override
            public void onChanged() {
                // Update statistics
                application.wifiTotal = System.currentTimeMillis();
                application.cellCount++;
                
                if (shouldReport(this + ".WimaxStuff.hasNewSignalStrength()", lastReportedPps, true))
                    updateWimaxSignal(true);
            }
        });
    }
	
	/**
	 * Looks up a public no-argument method, inherited ones included, and returns null instead of
	 * throwing when it is absent; a null class throws NullPointerException to the caller.
	 */
	private Method findMethod(Class<?> c, String name) {
        Method m = null;
        try {
            m = c.getMethod(name);
            m.setAccessible(true);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (NoSuchMethodError e) {
            return null;
        }
        return m;
    }

    /**
     * Calls the method and returns its result, or logs and returns null when anything throws,
     * including a null method or a target of the wrong class; callers treat null as no value.
     */
    private Object invokeSafely(Method method, Object object, Object... args) {
        Object retval = null;
        try {
            retval = method.invoke(object, args);
        } catch (Throwable e) {
            AppLogger.getInstance().writeThrowable(this, e);
        }
        return retval;
    }

    /**
     * After the superclass records the new state, stores the SIM operator code in preferences only
     * when it is non-empty and differs from the stored one, so unchanged operators cause no
     * commit.
     */
    @Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);
		
		if (telephony != null) {
			// Remember the current SIM operator
			String simOperator = telephony.getSimOperator();
			if (simOperator != null && !"".equals(simOperator)) {
				if (!simOperator.equals(app.getSharedPrefs().getString("lkhm", null))) {
					app.getSharedPrefs().edit().putString("lkhm", simOperator).commit();
				}
			}
		}
	}

	/**
	 * Listener path for API 14 and later; the legacy broadcast enters at handleSignalStrength
	 * directly.
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);

		this.signalStrength = signalStrength;
		handleSignalStrength();
	}

	/**
	 * Sample counters advance on every call, duplicates included, before the dedupe check;
	 * previousSignalStrength is updated only after updateSignalLevel returns, so a throw leaves
	 * the reading eligible again.
	 */
	private void handleSignalStrength() {
		app.totalSpeedMs = System.currentTimeMillis();

        app.sampleSize++;
        
		if (signalStrength == null || signalStrength.equals(previousSignalStrength))
			// Already processed ?
			return;
			
		updateSignalLevel();
		previousSignalStrength = signalStrength;
	}

	/**
	 * Reports only while started is false and then sets it; the flag is shared with
	 * readCdmaCellIds and the unknown phone type report, so the first of these wins. With a class,
	 * the message is extended with that class's public methods.
	 */
	private void logFailure(Throwable e, Class<?> c, String baseMsg) {
		if (!started) {
			if (c != null)
				e = new Exception(baseMsg + e.getMessage() + "Class was " + c + " with methods : " + java.util.Arrays.toString(c.getMethods()));
			com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
			
			started = true;
		}
	}

	/**
	 * Produces name=value pairs for each non-static field, tab separated, for the raw column of
	 * reports; a field that cannot be read contributes its exception message instead, and a null
	 * reading gives the empty string.
	 */
	static String describeSignalStrength(Object signalStrength) {
		String signal = "";
		// Snapshots may be described before any reporter has looked the fields up.
		if (signalStrength != null && signalStrengthFields == null) {
			signalStrengthFields = signalStrength.getClass().getDeclaredFields();
			for (Field f : signalStrengthFields)
				f.setAccessible(true);
		}
		if (signalStrength != null && signalStrengthFields != null) {
            final StringBuffer sb = new StringBuffer();
            for (Field f : signalStrengthFields) {
                if (f != null && !Modifier.isStatic(f.getModifiers())) {
                    try {
                        sb.append(f.getName()).append("=").append(String.valueOf(f.get(signalStrength))).append('\t');
                    } catch (Throwable t) {
    					sb.append(t.getMessage()).append('\t');
                    }
                }
            }
			signal = sb.toString();
		}
		
		return signal;
	}
	
	/**
	 * LTE and WiMAX reports run first under their own gates, so they go out even when the cell
	 * report is skipped. Returns false only when shouldReport refuses or there is no reading;
	 * errors inside are logged and still return true.
	 */
	@Override
	protected boolean reportCellInfo(boolean force) {
        try {
            LocationFix currentPps = this.currentPps;

			// Update LTE data signal
			updateLteDataSignal(force);

			// Update WiMax data signal
			updateWimaxSignal(force);
			
			if (!super.shouldReport(this + ".sendToServerIfAllOkay()", lastReportedPps, force))
			    return false;
            
			if (signalStrength == null)
				return false;

			try {
				long now = System.currentTimeMillis();
				// Screen-on state, sent with each snapshot under this name.
				Boolean gaOptInEnabled = ScreenStateMonitor.isScreenOn(app);
				
				CellLocation cellLocation = telephony == null ? null : telephony.getCellLocation();
				NetworkInfo anNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
				
                // Raw field dump of the reading, sent with every cell snapshot.
                String raw = describeSignalStrength(signalStrength);
				int dataActivity = telephony.getDataActivity();
				int dataState = telephony.getDataState();
				int simState = telephony.getSimState();
				Integer signalNetworkType = getServiceStateValue();
                Integer serviceStateReason = TelephonyReflector.getInstance().getDataRegState(serviceState);

				ServiceState st = serviceState;
				int myCallState = telephony.getCallState();

				Boolean isInRoaming = telephony == null ? null : telephony.isNetworkRoaming();
				String operator = telephony == null ? null : telephony.getNetworkOperator();
				String operatorName = telephony.getNetworkOperatorName();
				String simOperatorName = telephony.getSimOperatorName();
				// Two neighbour descriptions go out: this string from CellInfoUtil and the
				// NeighboringCellInfo list that updateSignalLevel left in the field.
				String neighboringCells = CellInfoUtil.getInstance().describeCells(telephony, this);

				// Signal strength
				Integer gsmSignalStrength = (Integer) invokeSafely(gsmSignalStrengthMethod, signalStrength);
				// Once updateSignalLevel has switched to the signal-bar fallback, the raw GSM
				// value is replaced by the constant 98 in every later GSM report.
				if (usingGsmSignalBar) {
					gsmSignalStrength = 98;
				}
				Integer gsmBitErrorRate = (Integer) invokeSafely(gsmBitErrorRateMethod, signalStrength);
				Integer evdoDbm = (Integer) invokeSafely(evdoDbmMethod, signalStrength);
				Integer evdoSnr = (Integer) invokeSafely(evdoSnrMethod, signalStrength);
				Integer evdoEcio = (Integer) invokeSafely(evdoEcioMethod, signalStrength);
				Integer cdmaDbm = (Integer) invokeSafely(cdmaDbmMethod, signalStrength);
				Integer cdmaEcio = (Integer) invokeSafely(cdmaEcioMethod, signalStrength);
	            int networkType = NetworkTypes2.normalize(telephony.getNetworkType());
                Integer gprsNetworkType = TelephonyReflector.getInstance().getVoiceNetworkType(telephony);

				// PHONE_TYPE_NONE with a known network type is reclassified from the network
				// family, so such a device still sends GSM or CDMA snapshots.
				int phoneType = telephony.getPhoneType();
				if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
					if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						if (isGsmNetwork())
							phoneType = TelephonyManager.PHONE_TYPE_GSM;
						else if (isCdmaNetwork())
							phoneType = TelephonyManager.PHONE_TYPE_CDMA;
					}
				}
	            
				switch (phoneType) {
					case TelephonyManager.PHONE_TYPE_NONE : {
						break;
					}
					case TelephonyManager.PHONE_TYPE_GSM : {
						// A CdmaCellLocation under a GSM phone type is skipped rather than cast.
						if (cellLocation == null || !(cellLocation instanceof CdmaCellLocation)) {
					        GsmCellLocation gsmCellLocation = cellLocation == null ? null : (GsmCellLocation) cellLocation;

							// When the level is -3, the last seen GSM operator is reported with
							// NO_VALUE cell fields and signal values of 0 and -1; nothing is sent
							// if no GSM operator has been seen yet.
							if (app.currentNetworkType == -3) {
								if (lastGsmOperator != null) {
									// The connection state name falls back to UNKNOWN when there
									// is no active network or no detailed state.
									if (connectivityManager != null && anNetworkInfo != null && anNetworkInfo.getDetailedState() != null)
										reporter.onCellSnapshot(neighboringCells, now - startTime, lteSeen, raw, null, force, gaOptInEnabled, anNetworkInfo.getDetailedState().name(), false, NO_VALUE, NO_VALUE, lastGsmOperator, lastGsmOperatorName, simOperatorName, NO_VALUE, NO_VALUE, currentPps, app.currentNetworkType, 0, -1, this.neighboringCells, anNetworkInfo, serviceState, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);
									else
										reporter.onCellSnapshot(neighboringCells, now - startTime, lteSeen, raw, null, force, gaOptInEnabled, "UNKNOWN", false, NO_VALUE, NO_VALUE, lastGsmOperator, lastGsmOperatorName, simOperatorName, NO_VALUE, NO_VALUE, currentPps, app.currentNetworkType, 0, -1, this.neighboringCells, anNetworkInfo, serviceState, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);

									lastReportedPps = this.currentPps;
								}
							} else if (serviceState != null &&
									gsmCellLocation != null &&
									signalStrength != null &&
									
									operator != null &&
									operator.length() > 0 &&
									app.currentNetworkType != -1 &&
									
									gsmCellLocation.getLac() != -1 &&
									gsmCellLocation.getCid() != -1) { 

								// Reached only with a full GSM fix: service state, cell location,
								// reading, a non-empty operator, a level other than -1, and LAC
								// and CID both other than -1.
								lastGsmOperator = telephony.getNetworkOperator();
								lastGsmOperatorName = telephony.getNetworkOperatorName();
								// The cell location's string form is cached on the application
								// object.
								app.cachedCarrier = "" + gsmCellLocation;
								
								// PSC stays null when the getter is missing or fails.
								Integer psc = null;
								if (gsmPscMethod != null) {
									try {
										psc = (Integer) gsmPscMethod.invoke(gsmCellLocation, new Object[]{});
									} catch (Throwable ignore) {
									}
								}

								// startTime restarts whenever LAC or CID differs from the last
								// pair, so now - startTime is the time spent on this cell; moving
								// from CID 100 to 101 makes the next reported duration about 0.
								if (gsmCellLocation == null ||
										lastCid == null ||
										lastLac == null ||
										lastCid.intValue() != gsmCellLocation.getCid() ||
										lastLac.intValue() != gsmCellLocation.getLac()) {
									startTime = System.currentTimeMillis();
									
									lastCid = (gsmCellLocation == null) ? null : gsmCellLocation.getCid();
									lastLac = (gsmCellLocation == null) ? null : gsmCellLocation.getLac();
								}
								
								if (connectivityManager != null && anNetworkInfo != null && anNetworkInfo.getDetailedState() != null)
									reporter.onCellSnapshot(neighboringCells, now - startTime, lteSeen, raw, psc, force, gaOptInEnabled, anNetworkInfo.getDetailedState().name(), isInRoaming, lastLac, lastCid, operator, operatorName, simOperatorName, gprsNetworkType, networkType, currentPps, app.currentNetworkType, gsmSignalStrength, gsmBitErrorRate, this.neighboringCells, anNetworkInfo, serviceState, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);
								else
									reporter.onCellSnapshot(neighboringCells, now - startTime, lteSeen, raw, psc, force, gaOptInEnabled, "UNKNOWN", isInRoaming, lastLac, lastCid, operator, operatorName, simOperatorName, gprsNetworkType, networkType, currentPps, app.currentNetworkType, gsmSignalStrength, gsmBitErrorRate, this.neighboringCells, anNetworkInfo, serviceState, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);
								
								// Recording the reported position lets shouldReport judge the next
								// report against it.
								lastReportedPps = this.currentPps;
							}
						}
						
						break;
					}
					case TelephonyManager.PHONE_TYPE_CDMA : {
						// A GSM cell location under a CDMA phone type is skipped.
						if (cellLocation != null && (cellLocation instanceof GsmCellLocation)) {
							// Not a CDMA cell location
						} else {
				            // Without the full set of reflective CDMA getters, no CDMA snapshot is
				            // sent at all.
				            if (hasAllCdmaMethods) {
                                // Refreshes the cdma fields, which the checks and the report below
                                // read.
                                readCdmaCellIds(cellLocation, st);
                                
                                // Same -3 path as GSM: reuses the identity from the last fresh
                                // scan with NO_VALUE for base station and types and zero signal
                                // values, and only once a system ID is known.
                                if (app.currentNetworkType == -3) {
                                    if (systemId != null) {
                                        reporter.onCellScan(cellLocation, neighboringCells, now - startTime, lteSeen, raw, force, gaOptInEnabled, false, networkOperator, simOperatorName, networkOperatorName, systemId, networkId, NO_VALUE, NO_VALUE, NO_VALUE, currentPps, app.currentNetworkType, 0, 0, 0, 0, 0, cdmaRoamingIndicator, cdmaDefaultRoamingIndicator, cdmaEriIconIndex, cdmaEriIconMode, this.neighboringCells, anNetworkInfo, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);
    
                                        lastReportedPps = this.currentPps;
                                    }
                                } else {
                                    // A scan counts as fresh only with service state, a reading, a
                                    // level other than -1, an operator code, and network and base
                                    // station IDs other than -1; the system ID itself is not
                                    // checked here.
                                    final boolean isFresh = serviceState != null &&
                                            signalStrength != null &&
                                            app.currentNetworkType != -1 &&
                                            
                                            mccMnc != null &&
                                            cdmaNetworkId != null &&
                                            cdmaNetworkId.intValue() != -1 &&
                                            cdmaBaseStationId != null &&
                                            cdmaBaseStationId.intValue() != -1;
                                            
                                    if (isFresh) {
                                        // Fresh IDs become the fallback identity for later -3
                                        // reports, and may also become the home identity.
                                        this.systemId = cdmaSystemId;
                                        networkOperator = mccMnc;
                                        networkOperatorName = carrierName;
                                        this.networkId = cdmaNetworkId;
                                        
                                        saveHomeIdentity(cdmaSystemId, cdmaNetworkId, mccMnc, carrierName);
                                        
                                        // The inherited lastSignalLevel, lastDataState and
                                        // lastNetworkType fields hold the last system, network and
                                        // base station IDs here; a change restarts startTime as in
                                        // the GSM case.
                                        if (lastSignalLevel != cdmaSystemId ||
                                                lastDataState != cdmaNetworkId ||
                                                lastNetworkType != cdmaBaseStationId) {
                                            startTime = System.currentTimeMillis();
                                            
                                            lastSignalLevel = cdmaSystemId;
                                            lastDataState = cdmaNetworkId;
                                            lastNetworkType = cdmaBaseStationId;
                                        }
    
                                        reporter.onCellScan(cellLocation, neighboringCells, now - startTime, lteSeen, raw, force, gaOptInEnabled, isInRoaming, mccMnc, simOperatorName, carrierName, cdmaSystemId, cdmaNetworkId, cdmaBaseStationId, gprsNetworkType, networkType, currentPps, app.currentNetworkType, evdoDbm, evdoSnr, evdoEcio, cdmaDbm, cdmaEcio, cdmaRoamingIndicator, cdmaDefaultRoamingIndicator, cdmaEriIconIndex, cdmaEriIconMode, this.neighboringCells, anNetworkInfo, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState);
    
                                        lastReportedPps = this.currentPps;
                                    }
							    }
							}
						}
						
						break;
					}
					// Any other phone type is reported once through the shared started flag and
					// produces no snapshot.
					default :
						// Report the unknown phone type once
						if (!started) {
							com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), new Exception("Unknown phone type " + telephony.getPhoneType()));
							started = true;
						}
				}
			} catch (NullPointerException npe) {
				// A NullPointerException, for example from a null telephony, is only logged; other
				// exceptions are logged and also sent to the crash reporter below.
				AppLogger.getInstance().writeThrowable(SignalStrengthReporter.this, npe);
			}
		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(SignalStrengthReporter.this, e);
			com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
		}

		// True even when no snapshot was sent because the cell data was incomplete.
		return true;
	}

	/**
	 * Records the first complete identity seen while not roaming and persists it; once all four
	 * home values are set, this method does not replace them.
	 */
	private void saveHomeIdentity(Integer systemId, Integer networkId, String aMccMnc, String aCarrierName) {
		if (telephony != null && !telephony.isNetworkRoaming()) {
			if (homeSystemId == null || homeNetworkId == null || homeMcc == null || homeCarrierName == null) {
				homeSystemId = systemId;
				homeNetworkId = networkId;
				homeMcc = aMccMnc;
				homeCarrierName = aCarrierName;
		
				saveHomeSettings();
			}
		}
	}

	
	/**
	 * Writes the LTE flag and subscriber only when the automatic-scan or the event-collection
	 * preference is off, each defaulting to the configuration defaults; otherwise nothing is
	 * written here.
	 */
	private void persistLteState() {
		if (!app.getSharedPrefs().getBoolean("allow_auto_scan", app.getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed()) ||
			!app.getSharedPrefs().getBoolean("events_collect", app.getConfigurationDefaults().confKeyCollectEventsAllowed())) {
            SharedPreferences.Editor editor = app.getSharedPrefs().edit();
            editor.putBoolean("com.brilevex.LTE_SEEN", lteSeen);
            editor.putString("com.brilevex.LTE_SEEN_IMSI", lteSeenImsi);
            editor.commit();
        }
	}

    /**
     * Stores the home identity; the two IDs are unboxed by putInt, so both are expected to be
     * non-null when this runs.
     */
    private synchronized void saveHomeSettings() {
        SharedPreferences.Editor editor = app.getSharedPrefs().edit();
        editor.putInt("HOME.SYSTEM_ID", homeSystemId);
        editor.putInt("HOME.NETWORK_ID", homeNetworkId);
        editor.putString("HOME.MCC", homeMcc);
        editor.putString("HOME.CARRIER_NAME", homeCarrierName);
		editor.commit();
	}
	
	/**
	 * A stored -1 is read as absent and becomes null for both IDs.
	 */
	private void loadHomeSettings() {
        int id = app.getSharedPrefs().getInt("HOME.SYSTEM_ID", -1);
        homeSystemId = id == -1 ? null : id;
        id = app.getSharedPrefs().getInt("HOME.NETWORK_ID", -1);
        homeNetworkId = id == -1 ? null : id;
        homeMcc = app.getSharedPrefs().getString("HOME.MCC", null);
        homeCarrierName = app.getSharedPrefs().getString("HOME.CARRIER_NAME", null);
    }

	/**
	 * All values are reset first so the fields never keep data from an earlier cell; IDs come from
	 * the cell location getters and roaming indicators from the ServiceState getters, each group
	 * falling back to null on failure.
	 */
	private void readCdmaCellIds(final CellLocation cellLocation, Object serviceState) {
		cdmaSystemId = null;
		cdmaNetworkId = null;
		cdmaBaseStationId = null;
		
		if (cellLocation == null) {
			cdmaSystemId = null;
			cdmaNetworkId = null;
			cdmaBaseStationId = null;
		} else {
			try {
				cdmaSystemId = (Integer) systemIdMethod.invoke(cellLocation, new Object[] {});
				cdmaNetworkId = (Integer) networkIdMethod.invoke(cellLocation, new Object[] {});
				cdmaBaseStationId = (Integer) baseStationIdMethod.invoke(cellLocation, new Object[] {});
			} catch (Throwable t) {
				cdmaSystemId = null;
				cdmaNetworkId = null;
				cdmaBaseStationId = null;
				
				// The first failure is reported once with the location class and its public
				// methods, sharing the started flag.
				if (!started) {
					Throwable fe = t;
					if (cellLocation != null && cellLocation.getClass() != null)
						fe = new Exception("FAILED TO CALL METHODS : " + t.getMessage() + "Class was " + cellLocation.getClass() + " with methods : " + java.util.Arrays.toString(cellLocation.getClass().getMethods()));
					com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), fe);
					
					started = true;
				}
			}
		}
		
		cdmaRoamingIndicator = null;
		cdmaDefaultRoamingIndicator = null;
		cdmaEriIconIndex = null;
		cdmaEriIconMode = null;
		
		// Handle roaming information
		if (hasCdmaRoamingMethods && serviceState != null) {
			try {
				cdmaRoamingIndicator = (Integer) cdmaRoamingIndicatorMethod.invoke(serviceState, new Object[] {});
				cdmaDefaultRoamingIndicator = (Integer) cdmaDefaultRoamingIndicatorMethod.invoke(serviceState, new Object[] {});
				cdmaEriIconIndex = (Integer) cdmaEriIconIndexMethod.invoke(serviceState, new Object[] {});
				cdmaEriIconMode = (Integer) cdmaEriIconModeMethod.invoke(serviceState, new Object[] {});
			} catch (Throwable t) {
			    // Ignore
			}
		}
	}

	/**
	 * Sends an LTE snapshot when shouldReport passes for candidatePps and the normalized network
	 * type is 13; any other type returns before lteSeen is set and before candidatePps moves, so
	 * the gate is checked again next time.
	 */
	private void updateLteDataSignal(boolean force) {
		try {
			if (super.shouldReport(this + ".updateLteDataSignalStrength()", candidatePps, force)) {
				final int networkType = NetworkTypes2.normalize(telephony.getNetworkType());
				
				LteSignalInformation lteSignalInformation = lteProbe.readSignal(signalStrength);
				Integer gprsNetworkType = TelephonyReflector.getInstance().getVoiceNetworkType(telephony);
				Integer netType = telephony == null ? null : Integer.valueOf(networkType);
                Integer signalNetworkType = getServiceStateValue();
                Integer serviceStateReason = TelephonyReflector.getInstance().getDataRegState(serviceState);
				int myCallState = getCallState();
				NetworkInfo anNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			        
				if (networkType != 13) /* TelephonyManager.NETWORK_TYPE_LTE == 13) */ {
				    // Definitively not LTE
				    return;
				} else {
				    // Is an LTE signal
				    lteSeen = true;
				}
				
				int dataActivity = telephony.getDataActivity();
				int dataState = telephony.getDataState();
				int simState = telephony.getSimState();
				String isoFromSimCountry = telephony.getSimOperator();
				
                String operatorName = telephony.getNetworkOperator();
				String mcc = null;
				
				// The mcc is the first three characters of the operator code, so 123456 gives 123;
				// shorter codes leave it null.
				if (operatorName != null && operatorName.length() >= 3)
				    mcc = operatorName.substring(0, 3);
				String network = telephony.getNetworkOperatorName();
				String carrier = telephony.getSimOperatorName();
				
				String lacNumeric = null;
				String cidNumeric = null;
				CellLocation cl = telephony.getCellLocation();
				
				String neighboringCells = CellInfoUtil.getInstance().describeCells(telephony, this);
				
				// LAC and CID are sent as strings only for a GSM-style cell location, otherwise as
				// null.
				if (cl != null && (cl instanceof GsmCellLocation)) {
	                GsmCellLocation gsmCellLocation = (GsmCellLocation) cl;
	                
	                lacNumeric = String.valueOf(gsmCellLocation.getLac());
	                cidNumeric = String.valueOf(gsmCellLocation.getCid());
				}
				// Counter on the application object, advanced once per LTE report.
				this.app.retryCount++;
				reporter.onLteScan(neighboringCells, force, Boolean.valueOf(ScreenStateMonitor.isScreenOn(app)), currentPps, anNetworkInfo, lteSignalInformation, gprsNetworkType, netType, operatorName, mcc, network, carrier, serviceState, signalNetworkType, serviceStateReason, myCallState, dataActivity, dataState, simState, lacNumeric, cidNumeric, null, isoFromSimCountry, telephony.getPhoneType());
				
				// Marks this position as reported so shouldReport can hold back the next LTE
				// report.
				candidatePps = currentPps;
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
			com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), t);
		}
	}

	/**
	 * Unregisters the legacy broadcast receiver and the WiMAX receivers and saves the LTE state
	 * before handing over to the superclass; unregistering a receiver that is not registered is
	 * ignored.
	 */
	@Override
	public void stop() {
		if (isLegacySdk) {
			try {
				context.unregisterReceiver(signalReceiver);
			} catch (IllegalArgumentException iae) {
				// Ignore
			}
		}

		try {
			if (wimaxMonitor != null) {
				wimaxMonitor.unregisterReceivers(context);
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		}
		
		// Save the LTE state
		persistLteState();

		super.stop();
	}

	/**
	 * Classifies through NetworkType.fromTypeCodes with a first code of 0 and the normalized
	 * network type; false when telephony is null.
	 */
	private boolean isCdmaNetwork() {
		boolean isCdma = false;
		if (telephony != null) {
			int networkType = NetworkTypes2.normalize(telephony.getNetworkType());
			if (NetworkType.CDMA == NetworkType.fromTypeCodes(0, networkType))
				isCdma = true;
		}
		
		return isCdma;
	}

	/**
	 * Same classification as isCdmaNetwork but matching the GSM family.
	 */
	private boolean isGsmNetwork() {
		boolean isGsm = false;
		if (telephony != null) {
			int networkType = NetworkTypes2.normalize(telephony.getNetworkType());
			if (NetworkType.GSM == NetworkType.fromTypeCodes(0, networkType))
				isGsm = true;
		}
		
		return isGsm;
	}

	/**
	 * Gated on pendingPps; sends a snapshot only when the monitor is available and returns info,
	 * then moves pendingPps. Telephony values become null when telephony is null.
	 */
	private void updateWimaxSignal(boolean force) {
		if (!super.shouldReport(this + ".updateWimaxSignalStrength()", pendingPps, force))
			return;
		
		try {
			if (wimaxMonitor.isAvailable()) {
				WimaxInfo info = wimaxMonitor.getInfo();
				if (info != null) {
				    NetworkInfo anNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	                Integer gprsNetworkType = TelephonyReflector.getInstance().getVoiceNetworkType(telephony);
	                Integer netType = telephony == null ? null : NetworkTypes2.normalize(telephony.getNetworkType());
	                Integer da = telephony == null ? null : telephony.getDataActivity();
	                Integer ds = telephony == null ? null : telephony.getDataState();
	                Integer ss = telephony == null ? null : telephony.getSimState();
	                Integer signalNetworkType = getServiceStateValue();
                    Integer serviceStateReason = TelephonyReflector.getInstance().getDataRegState(serviceState);
				    String neighboringCells = CellInfoUtil.getInstance().describeCells(telephony, this);
	                
	                reporter.onWimaxScan(neighboringCells, force, Boolean.valueOf(ScreenStateMonitor.isScreenOn(app)), currentPps, anNetworkInfo, info.bsid, info.frequency, info.ls, info.nap, info.net, info.nsp, info.nspn, info.rssi, info.cinr, info.sss, gprsNetworkType, netType, mccMnc, carrierName, signalNetworkType, serviceStateReason, this.getCallState(), info.wimaxId, da, ds, ss, info);
					
					pendingPps = currentPps;
				}
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
			
			if (!wimaxErrorReported) {
				wimaxErrorReported = true;
				com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), t);
			}
		}
	}
	
	/**
	 * Computes a level into app.currentNetworkType from the current reading, with -1 for no usable
	 * level, rebuilds the neighbour summary, then forces a cell report when the stored radio value
	 * changed.
	 */
	private final void updateSignalLevel() {
		int previousNetworkType = app.currentNetworkType;
		// Saved so a change in lastRadioState can be detected at the end.
		int previousLastSignalStrength = lastRadioState;
		
		if (telephony == null) {
			app.currentNetworkType = -1;
			return;
		}

		int networkType;
		try {
			networkType = NetworkTypes2.normalize(telephony.getNetworkType());
		} catch (NullPointerException e) {
			app.currentNetworkType = -1;
			return;
		}
		// Cleared each time so a stale neighbour list is not reported when the lookup below is
		// skipped or fails.
		neighboringCells = null;
		
		if (isGsmNetwork()) {
			Integer currentSignalStrengthDbm = (Integer) invokeSafely(gsmSignalStrengthMethod, signalStrength);
			
			if (telephony == null) {
				app.currentNetworkType = -1;
				return;
			}

			if (currentSignalStrengthDbm == null) {
				app.currentNetworkType = -1;
				return;
			}
			
			// Under the GSM family check, an LTE network type gets level -1 here; LTE values are
			// reported by updateLteDataSignal.
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
				app.currentNetworkType = -1;
			} else if (intensiveCollection && (app.allowedTypes.size() < 2 || currentSignalStrengthDbm.intValue() == 99)) {
				if (currentSignalStrengthDbm.intValue() != 99) {
					// Remember the raw signal strength
					app.allowedTypes.add(currentSignalStrengthDbm);
				} else if (getGsmSignalBarMethod != null) {
					// Fall back to the GSM signal bar level
					try {
						// Set before the call, so later GSM reports use the constant even if the
						// bar lookup throws.
						usingGsmSignalBar = true;
						app.currentNetworkType = (Integer) getGsmSignalBarMethod.invoke(signalStrength, new Object[] {});
						
						lastRadioState = app.currentNetworkType;
						
						app.blockedTypes.add(app.currentNetworkType);
					} catch (Throwable t) {
						app.currentNetworkType = -1;
						AppLogger.getInstance().writeThrowable(SignalStrengthReporter.this, t);
					}
				} else {
					app.currentNetworkType = -1;
				}
			} else {
				// Normal path: the level is derived from strength and bit error rate, and both the
				// level and the raw value are collected.
				Integer bitErrorRate = (Integer) invokeSafely(gsmBitErrorRateMethod, signalStrength);

				app.currentNetworkType = toSignalLevel(currentSignalStrengthDbm, bitErrorRate);

				app.blockedTypes.add(app.currentNetworkType);
				app.allowedTypes.add(currentSignalStrengthDbm);

				lastRadioState = currentSignalStrengthDbm;
			}
		} else if (isCdmaNetwork()) {
			// Cleared for CDMA and replaced below only when the neighbour summary is built.
			app.cachedOperator = "";
			
			if (telephony == null) {
				app.currentNetworkType = -1;
				return;
			}
			
			if (serviceState == null) {
				app.currentNetworkType = -1;
				return;
			}
			
			// EVDO 0, A, B and eHRPD use the EVDO level, CDMA and 1xRTT use the CDMA level, and
			// iDEN and other types get -1.
			if (networkType == 5 /* TelephonyManager.NETWORK_TYPE_EVDO_0 */ ||
					networkType == 6 /* TelephonyManager.NETWORK_TYPE_EVDO_A */||
					networkType == 14 /* networkType == TelephonyManager.NETWORK_TYPE_EHRPD */ ||
					networkType == 12 /* TelephonyManager.NETWORK_TYPE_EVDO_B */) {
				
				app.currentNetworkType = computeEvdoLevel();
				app.blockedTypes.add(app.currentNetworkType);
				
				// The stored radio value is the raw dBm, so the forced report at the end fires on
				// a dBm change rather than on a level change.
				lastRadioState = (Integer) invokeSafely(evdoDbmMethod, signalStrength);
			} else if (networkType == 11 /* TelephonyManager.NETWORK_TYPE_IDEN */) {
				app.currentNetworkType = -1;
			} else if (networkType == 4 /* TelephonyManager.NETWORK_TYPE_CDMA */|| networkType == 7 /* TelephonyManager.NETWORK_TYPE_1xRTT */) {
				app.currentNetworkType = computeCdmaLevel();
				app.blockedTypes.add(app.currentNetworkType);
				
				lastRadioState = (Integer) invokeSafely(cdmaDbmMethod, signalStrength);
			} else  {
				app.currentNetworkType = -1;
			}
			
		} else {
			app.currentNetworkType = -1;
		}
		
		// Each neighbour appears as NC, its index, then type, RSSI, PSC, LAC and CID joined by
		// dots, with entries concatenated directly; a getter that returned null shows as the text
		// null, e.g. NC0.1.-80.null.5.42.
		if (telephony != null && neighborNetworkTypeMethod != null) {
			// Describe the neighboring cells
			try {
				neighboringCells = telephony.getNeighboringCellInfo();
				final StringBuilder sb = new StringBuilder();
				int nCIdx = 0;
				if (neighboringCells != null) {
					for (NeighboringCellInfo neighboringCellInfo : neighboringCells) {
						Integer nt = (Integer) invokeSafely(neighborNetworkTypeMethod, neighboringCellInfo);
						Integer nl = (Integer) invokeSafely(neighborLacMethod, neighboringCellInfo);
						Integer psc = (Integer) invokeSafely(neighborPscMethod, neighboringCellInfo);
						
						sb.append("NC").append(nCIdx).append(".")
						    .append(nt).append(".")
							.append(neighboringCellInfo.getRssi()).append(".")
							.append(psc).append(".")
							.append(nl).append(".")
							.append(neighboringCellInfo.getCid());
						
						nCIdx++;
					}
				}
				app.cachedOperator = sb.toString();
			} catch (Throwable t) {
				AppLogger.getInstance().writeThrowable(SignalStrengthReporter.this, t);
			}
		}

		// With known service state, a set forceReport or a raw radio value different from before
		// calls reportCellInfo with force set.
		if (serviceState != null &&  (forceReport || lastRadioState != previousLastSignalStrength)) {
			reportCellInfo(true);
		}
	}

	/**
	 * Maps dBm and Ec/Io to 0 to 4 separately and returns the lower; -80 dBm gives 3 and Ec/Io
	 * -120 gives 2, so the level is 2. A text form of both values is cached on the application.
	 */
	private int computeCdmaLevel() {
		int cdmaDbm = (Integer) invokeSafely(cdmaDbmMethod, signalStrength);
		int cdmaEcio = (Integer) invokeSafely(cdmaEcioMethod, signalStrength);

		int levelDbm;
		if (cdmaDbm >= -75)
			levelDbm = 4;
		else if (cdmaDbm >= -85)
			levelDbm = 3;
		else if (cdmaDbm >= -95)
			levelDbm = 2;
		else if (cdmaDbm >= -100)
			levelDbm = 1;
		else
			levelDbm = 0;

		int levelEcio;
		if (cdmaEcio >= -90)
			levelEcio = 4;
		else if (cdmaEcio >= -110)
			levelEcio = 3;
		else if (cdmaEcio >= -130)
			levelEcio = 2;
		else if (cdmaEcio >= -150)
			levelEcio = 1;
		else
			levelEcio = 0;

		app.cachedRegion = new StringBuffer().append(cdmaDbm).append(" dBm").append(" ec/io=").append(cdmaEcio).toString();

		return (levelDbm < levelEcio ? levelDbm : levelEcio);
	}
	
	/**
	 * Same scheme with EVDO dBm and SNR, except that an SNR of -1 is ignored and the dBm level
	 * alone is returned; -70 dBm (3) with SNR 2 (2) gives 2, while -70 dBm with SNR -1 gives 3.
	 */
	private int computeEvdoLevel() {
		int evdoDbm = (Integer) invokeSafely(evdoDbmMethod, signalStrength);
		int evdoSnr = (Integer) invokeSafely(evdoSnrMethod, signalStrength);

		int levelEvdoDbm;
		if (evdoDbm >= -65)
			levelEvdoDbm = 4;
		else if (evdoDbm >= -75)
			levelEvdoDbm = 3;
		else if (evdoDbm >= -90)
			levelEvdoDbm = 2;
		else if (evdoDbm >= -105)
			levelEvdoDbm = 1;
		else
			levelEvdoDbm = 0;

		int levelEvdoSnr;
		if (evdoSnr >= 7)
			levelEvdoSnr = 4;
		else if (evdoSnr >= 5)
			levelEvdoSnr = 3;
		else if (evdoSnr >= 3)
			levelEvdoSnr = 2;
		else if (evdoSnr >= 1)
			levelEvdoSnr = 1;
		else
			levelEvdoSnr = 0;

		app.cachedRegion = new StringBuffer().append(evdoDbm).append(" dBm").append(" SNR=").append(evdoSnr).toString();

		return (evdoSnr == -1 ? levelEvdoDbm : (levelEvdoDbm < levelEvdoSnr ? levelEvdoDbm : levelEvdoSnr));
	}
	
}
