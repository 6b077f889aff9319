/*
 * Reports GSM cell coverage snapshots through the listener given to the scanner. The constructor
 * subscribes to service state, signal strength and call state. Signal changes and the inherited
 * service-state handler both call reportCellInfo, which first asks shouldReport and then, for a
 * GSM phone, sends one onCellSnapshot built from the current fix, the operator data and the cell
 * location. app.currentNetworkType is shared state: the service-state handler writes -1 or -3 into
 * it, onSignalStrengthChanged writes a level from 0 to 4 or -1, and reportCellInfo branches on
 * whichever value was written last.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.pps.LocationFix;

public class GsmScanner extends AbstractScanner
{
	/**
	 * Last ASU value received. It starts at 0, so a first reading of 0 counts as no change and
	 * triggers no report; in-service snapshots pass it as the signal value.
	 */
	private int lastSignal;


	public GsmScanner(Context c, Intent broadcast, BrilevexApplication app,
			ScanResultListener reporter, boolean autoAdjust, Boolean warnOnScreenOff,
			Intent screenOffWarningIntent,
			boolean suppressScreenOn) {
		super(c, broadcast, app, reporter, autoAdjust, warnOnScreenOff, screenOffWarningIntent, suppressScreenOn);
		if (telephony != null)
		{
			// Registers for the three events whose callbacks this class and its base handle;
			// stop() in the base class removes the registration with LISTEN_NONE.
			telephony.listen(this,
					PhoneStateListener.LISTEN_SERVICE_STATE |
					PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Resets the sampling counters that onSignalStrengthChanged advances on every callback.
		app.lastSampleTs = System.currentTimeMillis();
		app.sampleSize = 0;
	}

	/**
	 * Reports the current GSM cell data when it should be reported.
	 * 
	 * @param overrideLocation
	 *            Whether to report even if the fix did not change.
	 */
	@Override
	protected boolean reportCellInfo(boolean overrideLocation)
	{
		boolean isUsefulData = true;

		// lastReportedPps is compared with the current fix, so a snapshot goes out only when the
		// fix moved or got better, unless overrideLocation or forceNextReport forces it.
		// shouldReport also returns false when telephony or connectivityManager is null or
		// airplane mode is on, so telephony is non-null below.
		boolean report = super.shouldReport(this, lastReportedPps, overrideLocation);

		// if we need to report the network data
		if (report)
		{
			LocationFix f = currentPps;

			// A phone type of NONE, CDMA or any other non-GSM value sends nothing, yet the method
			// still returns true because report was true.
			if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				boolean isinService;
				NetworkInfo activeNetwork = null;
				if (connectivityManager != null) {
					activeNetwork = connectivityManager.getActiveNetworkInfo();
				}
				int dataActivity = telephony.getDataActivity();
				int dataState = telephony.getDataState();
				int simState = telephony.getSimState();
				Integer svcState = serviceState.getState();
				// Read through reflection; null when the platform lacks getDataRegState or
				// serviceState is null.
				Integer gsmDataState = TelephonyReflector.getInstance().getDataRegState(serviceState);
				switch (telephony.getPhoneType())
				{
				case TelephonyManager.PHONE_TYPE_CDMA:
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					String networkOperator;
					GsmCellLocation cellLocation = (GsmCellLocation)telephony.getCellLocation();
					if (telephony == null)
					{
						networkOperator = null;
					} else {
						networkOperator = telephony.getNetworkOperator();
					}
					// onServiceStateChanged writes -3 when a GSM phone is out of service with a
					// ready SIM. In that case a snapshot with zero LAC, CID and network types and
					// signal 0 is sent without reading the cell location, but only when operator
					// is known.
					if (app.currentNetworkType == -3)
					{
						if (operator != null)
						{
							// activeNetwork may be null. The detailed state is read again at each
							// step, and its name becomes the connection state; without one, a
							// fixed placeholder string is sent.
							if (connectivityManager != null && connectivityManager
									.getActiveNetworkInfo() != null &&
									connectivityManager
									.getActiveNetworkInfo().getDetailedState() != null) {
								reporter.onCellSnapshot(
										null, -1L,
										false,
										null,
										null,
										overrideLocation,
										Boolean.valueOf(this.deviceState.isScreenOnNow()),
										connectivityManager.getActiveNetworkInfo()
										.getDetailedState().name(),
										false,
										ZERO, ZERO,
										this.operator,
										this.operatorName,
										this.telephony.getSimOperatorName(),
										ZERO,
										ZERO,
										f, app.currentNetworkType,
										0,
										-1,
										neighboringCells,
										activeNetwork, serviceState, svcState, gsmDataState,
										Integer.valueOf(this.getCallState()),
										Integer.valueOf(dataActivity),
										Integer.valueOf(dataState),
										Integer.valueOf(simState));
							} else {
								reporter.onCellSnapshot(
										null,
										-1L,
										false,
										null,
										null,
										overrideLocation,
										Boolean.valueOf(this.deviceState.isScreenOnNow()),
										"UNKNOWN",
										false,
										ZERO, ZERO,
										operator,
										operatorName,
										telephony.getSimOperatorName(),
										ZERO, ZERO,
										f,
										app.currentNetworkType,
										0,
										-1,
										neighboringCells,
										activeNetwork, serviceState, svcState, gsmDataState,
										Integer.valueOf(this.getCallState()),
										Integer.valueOf(dataActivity),
										Integer.valueOf(dataState),
										Integer.valueOf(simState));
							}
							// Recording the fix makes later shouldReport calls decline until the
							// fix changes or improves.
							lastReportedPps = f;
						}
						break;
					}
					// Example: LAC 1234, CID 5678, operator 26201 and currentNetworkType 3 pass. A
					// CID of -1, an empty operator string, or a level of -1 (ASU 99, or not in
					// service) fails, and then nothing is sent or recorded.
					isinService = serviceState != null
							&&
							app.currentNetworkType != -1
							&&
							cellLocation != null
							&&
							cellLocation.getLac() != -1
							&&
							cellLocation.getCid() != -1
							&&
							networkOperator != null
							&&
							networkOperator.length() > 0;
					if (isinService) {
						// The operator fields are refreshed from the network rather than the SIM
						// before the snapshot is built.
						operator = telephony.getNetworkOperator();
						operatorName = telephony.getNetworkOperatorName();
						if (connectivityManager != null && connectivityManager
								.getActiveNetworkInfo() != null &&
								connectivityManager
								.getActiveNetworkInfo().getDetailedState() != null) {
							reporter.onCellSnapshot(
									null,
									-1L,
									false,
									null,
									null,
									overrideLocation,
									Boolean.valueOf(this.deviceState.isScreenOnNow()),
									connectivityManager.getActiveNetworkInfo()
									.getDetailedState().name(),
									serviceState.getRoaming(),
									Integer.valueOf(cellLocation.getLac()),
									Integer.valueOf(cellLocation.getCid()),
									telephony.getNetworkOperator(),
									telephony.getNetworkOperatorName(),
									telephony.getSimOperatorName(),
									TelephonyReflector
									.getInstance().getVoiceNetworkType(telephony),
									Integer.valueOf(NetworkTypes2.normalize(telephony.getNetworkType())),
									f, app.currentNetworkType,
									lastSignal,
									-1,
									neighboringCells,
									activeNetwork, serviceState, svcState, gsmDataState,
									Integer.valueOf(this.getCallState()),
									Integer.valueOf(dataActivity),
									Integer.valueOf(dataState),
									Integer.valueOf(simState));
						} else {
							reporter.onCellSnapshot(
									null,
									-1L,
									false,
									null,
									null,
									overrideLocation,
									Boolean.valueOf(this.deviceState.isScreenOnNow()),
									"UNKOWN",
									serviceState.getRoaming(),
									Integer.valueOf(cellLocation.getLac()),
									Integer.valueOf(cellLocation.getCid()),
									telephony.getNetworkOperator(),
									telephony.getNetworkOperatorName(),
									telephony.getSimOperatorName(),
									TelephonyReflector.getInstance().getVoiceNetworkType(telephony),
									Integer.valueOf(NetworkTypes2.normalize(telephony.getNetworkType())),
									f,
									app.currentNetworkType,
									lastSignal,
									-1,
									neighboringCells,
									activeNetwork, serviceState, svcState, gsmDataState,
									Integer.valueOf(this.getCallState()),
									Integer.valueOf(dataActivity),
									Integer.valueOf(dataState),
									Integer.valueOf(simState));
						}
						// Set only when a snapshot was sent, so a rejected cell keeps the previous
						// fix as the comparison point.
						this.lastReportedPps = f;
					}
					break;
				default:
					break;
				}

			}
		} else {
			isUsefulData = false;
		}

		// False only when shouldReport declined.
		return isUsefulData;
	}


	/**
	 * Legacy ASU callback. Every call stamps app.totalSpeedMs and counts a sample, but only a
	 * changed ASU is converted and reported. Example: ASU 10 gives level 3 (range 8 to 11), and
	 * toSignalLevel also stores -93 dBm (10*2-113) in app.cachedRegion; ASU 99 gives -1, which
	 * blocks the in-service branch of reportCellInfo.
	 */
	@Override
	public void onSignalStrengthChanged(int asu)
	{
		app.totalSpeedMs = System.currentTimeMillis();
		app.sampleSize += 1;
		if (asu != lastSignal)
		{
			lastSignal = asu;
			// The level overwrites any -1 or -3 marker left by the service-state handler.
			app.currentNetworkType =
					toSignalLevel(Integer.valueOf(lastSignal), Integer.valueOf(-1));
			// true makes shouldReport report even when the fix is unchanged.
			reportCellInfo(true);
		}
	}


}
