/*
 * Shows live radio diagnostics (GSM/UMTS or CDMA cell, LTE, WiMax, Wi-Fi, GPS, scan and send
 * counters) in a fragment that subclasses specialise through fieldTestResources and a few hooks.
 * onCreate fetches the shared services, onCreateView inflates the layout and looks up every view
 * by the ids fieldTestResources supplies, and onStart takes the wake and Wi-Fi locks, registers
 * this fragment as ScanResultListener with a new scanner, a WifiReceiver and the environment
 * tracker, then posts the first refresh message. Scan callbacks write straight into the views as
 * results arrive, while the Handler loop polls GPS, connectivity, counters and sender state every
 * refreshDelayMs until stopped is set. onCreateView must run before onStart, because onStart
 * writes to views it finds there, and fieldTestResources must be non-null by then, since nothing
 * in this class assigns it.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.NetworkType;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.FieldTestResources;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.AbstractScanner;
import com.brilevex.coverage.scan.EnvironmentTrackerProvider;
import com.brilevex.coverage.scan.IEnvironmentTracker;
import com.brilevex.coverage.scan.ScanResultListener;
import com.brilevex.coverage.scan.ScannerFactory;
import com.brilevex.coverage.scan.WifiReceiver;
import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.coverage.scan.wimax.WimaxProvider;
import com.brilevex.pps.LocationFix;
import com.brilevex.pps.LocationObserver;
import com.brilevex.pps.PhilippeLocationManager;

import java.util.List;
import java.util.SortedSet;

import telsavan.common.SignalRanges;
import telsavan.log.AppLogger;
import telsavan.resources.R;

public abstract class V3BaseFieldTestFragment extends V3BaseSherlockFragment implements ScanResultListener {
	
	/**
	 * Period of the refresh loop in milliseconds, shared by every instance because it is static;
	 * 1000 gives one pass of handleMessage per second.
	 */
	private static int refreshDelayMs = 1000;
	/**
	 * Source of layout ids, drawables and strings for all view lookups and GPS icons; read in
	 * onCreateView and updateGpsViews without a null check.
	 */
	protected FieldTestResources fieldTestResources;
	protected String versionName;
	/**
	 * Filled in onCreate; onCreateView shows the id by calling CommonCONST again rather than
	 * reading this field.
	 */
	private String anonymousPhoneId;
	
	private View lteLayout, wimaxLayout, wifiLayout;
	protected TextView voiceConnectionText, lacText, cidText, pscText, pscLabel, operatorNameText, signalStrengthText;
	protected TextView cdmaNetworkIdText, cdmaSystemIdText, cdmaBaseStationText;
	protected RelativeLayout containerLayout;
	private WifiReceiver wifiReceiver;
	private View settingsButton, scanInfoLayout, sendInfoLayout;
	private ImageView gpsStatusImage;
	private Object lock = new Object();
	
	private PhilippeLocationManager locationManager;
	private ConnectivityManager connectivityManager;
	
	/**
	 * Replaced by a fresh scanner on every onStart and stopped in onStop, so onStop relies on a
	 * prior onStart.
	 */
	private AbstractScanner scanner;
	private TelephonyManager telephonyManager;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Shared instance from EnvironmentTrackerProvider; started with this fragment in onStart and
	 * stopped with the same listener in onStop.
	 */
	private IEnvironmentTracker environmentTracker;
	
	protected TextView scanCountText, cellCountText, wifiCountText, positionCountText, queuedCountText;
	
	protected TextView lteRsrqText, lteCqiText, lteSnrText, ltePciText, lteCiText, lteTacText;
	protected TextView wimaxHandoverText, wimaxStateText, wimaxChannelText, wimaxBaseStationText, wimaxRssiText, wimaxTxPowerText, wimaxNetworkIdText;
	protected TextView gpsAccuracyText, gpsSpeedText, satellitesText, gpsStatusText, phoneIdText, optionalInfoText, senderStatusText, cdmaCarrierText;
	protected TextView carrierNameText;
	protected View rootView;
	            
	protected TextView lteRsrpText;
	protected View cdmaLayout, gsmLayout;
	protected TextView wifiBssidText, wifiSsidText, wifiRssiText, wifiLinkSpeedText;
	
	protected boolean customFlag = false;
	
	/**
	 * viewerApp is read before super.onCreate, so it must already be set when onCreate begins; the
	 * services fetched here are used by the refresh loop and the start/stop methods.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		CommonCONST.refreshTimeOffset(false, viewerApp);
		
		anonymousPhoneId = CommonCONST.getAnonymousPhoneId(viewerApp);
		
		// Get the version name
		try {
			// If the own package cannot be found, the field holds a marker text with the exception
			// message instead of staying unassigned.
			versionName = viewerApp.getPackageManager().getPackageInfo(viewerApp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			versionName = "ERROR_GETTING_VERSION-" + ex.getMessage();
		}
		
		// Shared location manager; locationObserver is added to it in onStart and removed in
		// onStop.
		locationManager = PhilippeLocationManager.getInstance(viewerApp, false);
		connectivityManager = (ConnectivityManager)viewerApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager)viewerApp.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    super.onCreate(savedInstanceState);
	}
	
	/**
	 * False from onStart until onStop; handleMessage checks it before rescheduling, and a message
	 * already queued when onStop runs still performs one last pass, then stops the loop.
	 */
	protected boolean stopped;
	/**
	 * Tears down what onStart set up: tracker, location listener, scanner, Wi-Fi receiver, then
	 * the locks; scanner and wifiReceiver are used without null checks, so onStart must have run
	 * first.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if(environmentTracker != null){
			environmentTracker.stop(this);
		}
		
		locationManager.removeListener(locationObserver);
		
		scanner.stop();
		stopped = true;
		
		wifiReceiver.stop();
		
		releaseWakeLocks();
	}
	
	/**
	 * Nulls each lock after release so a second call does nothing and acquireWakeLocks, which
	 * checks wakeLock for null, can take new locks on the next start.
	 */
	public void releaseWakeLocks() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	/**
	 * Locks come first so the screen and Wi-Fi stay awake before scanning begins; the views reset
	 * here come from onCreateView, and only signalStrengthText may be absent from the layout.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		acquireWakeLocks(getWakeLockTag());
		
		locationManager.addListener(locationObserver, viewerApp);
		// This fragment is passed as the listener, so the scanner's results arrive in the
		// onCellSnapshot, onCellScan, onLteScan and onWimaxScan callbacks below.
		scanner = ScannerFactory.createScanner(getActivity(), false, null, (BrilevexApplication)getActivity().getApplication(), this, false, true, false);
		scanner.forceNextReport();
		
		// Also reports to this fragment, through onWifiScan.
		wifiReceiver = new WifiReceiver(this, getActivity(), viewerApp, true, null, false, false, null);
		
		environmentTracker = EnvironmentTrackerProvider.getInstance(viewerApp);
		environmentTracker.start(this);
		
		stopped = false;
		
		if(this.signalStrengthText != null)
		{
			this.signalStrengthText.setText("N/A");
		}
		this.gpsSpeedText.setText("N/A");
		this.gpsAccuracyText.setText("N/A");
		
		this.gpsStatusText.setText("OFF");
		this.satellitesText.setText("N/A");
		
		NetworkMessagingService.loadCounters(viewerApp);
		
		// Runs the first refresh at once; every later pass is scheduled by handleMessage itself.
		this.handler.sendEmptyMessage(0);
	}
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; the callback forwards to the overridable handleMessage(int) so subclasses can
	 * handle more codes.
	 */
	protected final Handler handler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			return V3BaseFieldTestFragment.this.handleMessage(msg.what);
		}
	});
	
	/**
	 * Only code 0 does work: one refresh pass, then a repost after refreshDelayMs. It returns true
	 * for every code so the Handler treats all messages as handled. If any update throws, the
	 * throwable is logged and the repost inside the try is skipped, so the loop stays stopped
	 * until onStart posts again.
	 */
	protected boolean handleMessage(int what) {
		switch(what) {
			case 0:
			{
				try {
					updateCellInfo();
					
					this.updateGpsViews();
					this.updateConnectivityViews();
					this.updateSendViews();
					this.updateNothing();
					
					if(!(stopped)) {
						this.handler.sendEmptyMessageDelayed(0, V3BaseFieldTestFragment.refreshDelayMs);
					}
				} catch (Throwable t) {
					AppLogger.getInstance().writeThrowable(this, t);
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Does nothing while wakeLock is non-null, which also skips the Wi-Fi lock. A null tag falls
	 * back to a fixed default. Both locks are not reference-counted, so the single release in
	 * releaseWakeLocks frees them however often acquire ran. SCREEN_DIM_WAKE_LOCK keeps the screen
	 * on dimmed; WIFI_MODE_SCAN_ONLY keeps Wi-Fi scanning.
	 */
	public void acquireWakeLocks(String bizCode) {
		if (this.wakeLock == null) {
			PowerManager power = (PowerManager) viewerApp.getSystemService(Context.POWER_SERVICE);
			if (power != null) {
				wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, bizCode == null ? "Signalmap" : bizCode);
				if (wakeLock != null) {
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();
				}
			}
			WifiManager wifi = (WifiManager) viewerApp.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "FieldTest");
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Returns the tag for the WakeLock, or null for the default tag
	 * @return
	 */
	protected String getWakeLockTag() {
		return null;
	}
	
	/**
	 * When viewerApp.enabledFlag is false and an activity is attached, a non-cancelable dialog is
	 * shown whose OK button finishes the activity; super.onResume still runs, so the fragment
	 * keeps working until OK is pressed.
	 */
	@Override
	public void onResume() 
	{
		if(!viewerApp.enabledFlag) {
			if(getActivity() != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("We are sorry but due to a build error, the application cannot run.\n\nPlease contact Signalmap and we will provide an immediate update.\n\nClick OK to close the app.")
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int id) 
					{
						V3BaseFieldTestFragment.this.getActivity().finish();
					}
				});

				final AlertDialog alert2 = builder.create();
				alert2.show();
			}
		}
		
		super.onResume();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Every view field used by the callbacks and the refresh loop is assigned here, mostly by ids
	 * from fieldTestResources; views the layout lacks end up null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the root view
		this.rootView = inflater.inflate(R.layout.v3_fragment_details, container, false);
		
		// Same lookup as in onCreate; the later code uses whichever assignment ran last.
		telephonyManager = (TelephonyManager) viewerApp.getSystemService(Context.TELEPHONY_SERVICE);
		
		/**
		 * Handle WiMax
		 */ 
		WimaxProvider wimaxProvider = WimaxProvider.create(getActivity(), new WimaxProvider.Callback() {
			@Override
			public void onChanged() {
				// Nothing to do when the wimax state changed
			}
		});
		
		// The provider is created only to test support: its receivers are dropped at once and its
		// callback does nothing. wimaxSupported then gates onWimaxScan, and exactly one of the
		// WiMax and no-WiMax sections is shown.
		if(wimaxProvider != null && wimaxProvider.isSupported() == true) {
			this.wimaxSupported = true;
			
			wimaxProvider.unregisterReceivers(getActivity());
			
			this.rootView.findViewById(fieldTestResources.wimaxSectionId()).setVisibility(View.VISIBLE);
			this.rootView.findViewById(fieldTestResources.noWimaxSectionId()).setVisibility(View.GONE);
		}
		else {
			this.rootView.findViewById(fieldTestResources.wimaxSectionId()).setVisibility(View.GONE);
			this.rootView.findViewById(fieldTestResources.noWimaxSectionId()).setVisibility(View.VISIBLE);
		}
		
		// Retrieve views
		settingsButton = this.rootView.findViewById(fieldTestResources.settingsButtonId());
		// The touch listener opens the class from getSettingsActivityClass on ACTION_DOWN and
		// consumes every event; updateCellInfo hides this button on each refresh pass.
		if(this.settingsButton != null)
		{
			this.settingsButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						V3BaseFieldTestFragment.this.startActivity(new Intent(V3BaseFieldTestFragment.this.getActivity(), V3BaseFieldTestFragment.this.getSettingsActivityClass()));
			        }
					return true;
				}
			});
		}
		scanInfoLayout = this.rootView.findViewById(fieldTestResources.scanInfoLayoutId());
		sendInfoLayout = this.rootView.findViewById(fieldTestResources.sendInfoLayoutId());
		
		phoneIdText = (TextView) this.rootView.findViewById(fieldTestResources.phoneIdTextId());
		if(this.phoneIdText != null)
		{
			this.phoneIdText.setText(CommonCONST.getAnonymousPhoneId(viewerApp));
		}
		
		cdmaLayout = this.rootView.findViewById(fieldTestResources.cdmaLayoutId());
		gsmLayout = this.rootView.findViewById(fieldTestResources.gsmLayoutId());
		
		voiceConnectionText = (TextView) this.rootView.findViewById(fieldTestResources.voiceConnectionTextId());
		wifiLayout = this.rootView.findViewById(fieldTestResources.wifiLayoutId());
		// Wifi
		wifiBssidText = (TextView) this.rootView.findViewById(fieldTestResources.wifiBssidTextId());
		wifiSsidText = (TextView) this.rootView.findViewById(fieldTestResources.wifiSsidTextId());
		wifiRssiText = (TextView) this.rootView.findViewById(fieldTestResources.wifiRssiTextId());
		wifiLinkSpeedText = (TextView) this.rootView.findViewById(fieldTestResources.wifiLinkSpeedTextId());
		
		// LTE
		lteLayout = this.rootView.findViewById(fieldTestResources.lteLayoutId());
		lteRsrpText = (TextView) this.rootView.findViewById(fieldTestResources.lteRsrpTextId());
		lteRsrqText = (TextView) this.rootView.findViewById(fieldTestResources.lteRsrqTextId());
		lteCqiText = (TextView) this.rootView.findViewById(fieldTestResources.lteCqiTextId());
		lteSnrText = (TextView) this.rootView.findViewById(fieldTestResources.lteSnrTextId());
		
		ltePciText = (TextView) this.rootView.findViewById(fieldTestResources.ltePciTextId());
		lteCiText = (TextView) this.rootView.findViewById(fieldTestResources.lteCiTextId());
		lteTacText = (TextView) this.rootView.findViewById(fieldTestResources.lteTacTextId());
		
		// WiMax
		wimaxLayout = this.rootView.findViewById(fieldTestResources.wimaxLayoutId());
		
		wimaxHandoverText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxHandoverTextId());
		wimaxStateText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxStateTextId());
		wimaxChannelText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxChannelTextId());
		wimaxBaseStationText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxBaseStationTextId());
		wimaxRssiText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxRssiTextId());
		wimaxTxPowerText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxTxPowerTextId());
		wimaxNetworkIdText = (TextView) this.rootView.findViewById(fieldTestResources.wimaxNetworkIdTextId());
		
		// GSM / 3G / CDMA
		cdmaCarrierText = (TextView) this.rootView.findViewById(fieldTestResources.cdmaCarrierTextId());
		// Looked up by a fixed id from the inflated layout rather than through fieldTestResources.
		carrierNameText = (TextView) this.rootView.findViewById(R.id.details_gsm_carriername);
		lacText = (TextView) this.rootView.findViewById(fieldTestResources.lacTextId());
		cidText = (TextView) this.rootView.findViewById(fieldTestResources.cidTextId());
		pscText = (TextView) this.rootView.findViewById(fieldTestResources.pscTextId());
		pscLabel = (TextView) this.rootView.findViewById(fieldTestResources.pscLabelId());
		cdmaBaseStationText = (TextView) this.rootView.findViewById(fieldTestResources.cdmaBaseStationTextId());
		cdmaNetworkIdText = (TextView) this.rootView.findViewById(fieldTestResources.cdmaNetworkIdTextId());
		cdmaSystemIdText = (TextView) this.rootView.findViewById(fieldTestResources.cdmaSystemIdTextId());
		operatorNameText = (TextView) this.rootView.findViewById(fieldTestResources.operatorNameTextId());
		
		// General GPS info
		signalStrengthText = (TextView) this.rootView.findViewById(fieldTestResources.signalStrengthTextId());
		gpsSpeedText = (TextView) this.rootView.findViewById(fieldTestResources.gpsSpeedTextId());
		gpsAccuracyText = (TextView) this.rootView.findViewById(fieldTestResources.gpsAccuracyTextId());
		senderStatusText = (TextView) this.rootView.findViewById(fieldTestResources.senderStatusTextId());
		
		this.optionalInfoText = (TextView) this.rootView.findViewById(fieldTestResources.optionalInfoTextId());
		// Hidden here, and nothing in this class shows it again.
		if(this.optionalInfoText != null)
		{
			this.optionalInfoText.setVisibility(View.GONE);
		}
		
		satellitesText = (TextView) this.rootView.findViewById(fieldTestResources.satellitesTextId());
		gpsStatusText = (TextView) this.rootView.findViewById(fieldTestResources.gpsStatusTextId());
		gpsStatusImage = (ImageView) this.rootView.findViewById(fieldTestResources.gpsStatusImageId());
		
		// Cell counters
		scanCountText = (TextView) rootView.findViewById(fieldTestResources.scanCountTextId());
		cellCountText = (TextView) rootView.findViewById(fieldTestResources.cellCountTextId());
		wifiCountText = (TextView) rootView.findViewById(fieldTestResources.wifiCountTextId());
		positionCountText = (TextView) rootView.findViewById(fieldTestResources.positionCountTextId());
		queuedCountText = (TextView) rootView.findViewById(fieldTestResources.queuedCountTextId());
		
		return rootView;
	}
	
	/**
	 * Hook for the settings button target; the base class returns null, so subclasses override it
	 * to give the button a destination.
	 */
	protected Class<?> getSettingsActivityClass() {
		return null;
	}
	
	/**
	 * Only networkInfo decides the display: Wi-Fi details come from currentWifi when the active
	 * network is Wi-Fi, otherwise all four fields read "No cov."; success and the scan list are
	 * not used. currentWifi must be non-null whenever networkInfo is of type Wi-Fi.
	 */
	@Override
	public void onWifiScan(Boolean success, SortedSet<ScanResult> scanedWifis, LocationFix lastFix, long wifiScanTimeout, WifiInfo currentWifi, NetworkInfo networkInfo) {
		if(networkInfo != null) {
			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				
				wifiBssidText.setText(currentWifi.getBSSID());
				
				// Strip the quotes around the SSID
				String ssid = currentWifi.getSSID();
				// From API 17 getSSID may wrap the name in double quotes; a quoted name such as
				// "Home" with quotes becomes Home, and an unquoted one is shown as is.
				if (Build.VERSION.SDK_INT >= 17 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				
				wifiSsidText.setText(ssid);
				wifiRssiText.setText(String.valueOf(currentWifi.getRssi()));
				wifiLinkSpeedText.setText(String.valueOf(currentWifi.getLinkSpeed()) + " Mbps");
			} else {
				wifiBssidText.setText("No cov.");
				wifiSsidText.setText("No cov.");
				wifiRssiText.setText("No cov.");
				wifiLinkSpeedText.setText("No cov.");
			}
		} else {
			wifiBssidText.setText("No cov.");
			wifiSsidText.setText("No cov.");
			wifiRssiText.setText("No cov.");
			wifiLinkSpeedText.setText("No cov.");
		}
	}
	
	/**
	 * mobileNetworkTypeCode is unboxed in the comparisons, so it must be non-null. The code is
	 * mapped to a display name, the PSC row is shown or hidden by generation, and the identifiers
	 * and signal strength are written to the GSM views.
	 */
	@Override
	public void onCellSnapshot(String triggerCode, long timestamp, boolean simAbsent, String operatorCode,
			Integer psc, boolean inCall, Boolean authorizationStatus, String networkOperator, boolean roamingStatus,
			Integer lac, Integer cid, String operatorName, String carrierName, String protType,
			Integer signalAsu, Integer mobileNetworkTypeCode, LocationFix locationFix, int timeDelta, int asuLevel, int dBm,
			List<NeighboringCellInfo> scanedCells, NetworkInfo networkInfo, ServiceState serviceState,
			Integer rssi, Integer bitErrorRate, Integer levelAsu, Integer ecio, Integer signalLevel,
			Integer signalStrength) {
		
		String networkName;
		
		// Hide the LTE details if it's not the relevant technology
		if(mobileNetworkTypeCode != 13) {
			this.lteLayout.setVisibility(View.GONE);
		}
		
		// Tell LTE over 3G from LTE over 2G by the RNC part of the cell id
		boolean is3gOrHigher = false;
		// Code 13 (TelephonyManager's LTE) is split by bits 16 to 27 of the cell id. For example
		// cid 0x0012ABCD gives (0x12ABCD >> 16) & 0x0FFF = 0x12 > 0, so -3, "LTE over 3G"; cid
		// 0x0000ABCD gives 0, so -2, "LTE over 2G"; a null cid also gives -2.
		if(mobileNetworkTypeCode == 13) {
			if(cid != null && (((cid.intValue() >> 16) & 0x0FFF) > 0)) {
				mobileNetworkTypeCode = -3;
			} else {
				mobileNetworkTypeCode = -2;
			}
		}
		
		// is3gOrHigher controls the PSC row; unknown codes fall to the default branch, show as "?
		// code ?" and count as 3G or higher.
		switch(mobileNetworkTypeCode) {
			case 3 : {
				networkName = "UMTS";
				is3gOrHigher = true;
			} break;
			case 8 : {
				networkName = "HSDPA";
				is3gOrHigher = true;
			} break;
			case 9 : {
				networkName = "HSUPA";
				is3gOrHigher = true;
			} break;
			case 10 : {
				networkName = "HSPA";
				is3gOrHigher = true;
			} break;
			case 15 : {
				networkName = "HSPA+";
				is3gOrHigher = true;
			} break;
			case 30 : {
				networkName = "Dual Carrier";
				is3gOrHigher = true;
			} break;
			case 2 : {
				networkName = "EDGE";
			} break;
			case 1 : {
				networkName = "GPRS";
			} break;
			case -3 : {
				networkName = "LTE over 3G";
				is3gOrHigher = true;
			} break;
			case -2 : {
				networkName = "LTE over 2G";
			} break;
				
			case 0 : {
				networkName = "No Coverage";
			} break;
			default : {
				networkName = "? " + mobileNetworkTypeCode + " ?";
				is3gOrHigher = true;
			} break;
		}
		
		voiceConnectionText.setText(this.viewerApp.getString(R.string.brilevex_ft_voice_connection) + String.format(" (%s)", networkName));
		
		// Three outcomes: a valid PSC on a 3G-or-higher network is shown; on 2G the label and
		// value are hidden; on 3G-or-higher without a PSC (null or -1) the row shows "Not
		// available".
		if(psc != null && (psc != -1) && is3gOrHigher == true) {
			pscText.setText(String.valueOf(psc));
			pscLabel.setVisibility(View.VISIBLE);
			pscText.setVisibility(View.VISIBLE);
		} else {
			if(is3gOrHigher == false) {
				pscLabel.setVisibility(View.GONE);
				pscText.setVisibility(View.GONE);
			} else {
				pscText.setVisibility(View.VISIBLE);
				pscLabel.setVisibility(View.VISIBLE);
				pscText.setText("Not available");
			}
		}
		
		// String.valueOf on a null Integer yields the text "null", which is what appears when lac
		// or cid is missing.
		lacText.setText(String.valueOf(lac));
		cidText.setText(String.valueOf(cid));
		operatorNameText.setText(operatorName);
		carrierNameText.setText(carrierName);
		
		// Converts ASU to dBm as asuLevel * 2 - 113: ASU 15 gives -83, ASU 0 gives -113 and ASU 31
		// gives -51.
		if(this.signalStrengthText != null)
		{
			// ASU to dBm
			this.signalStrengthText.setText(String.valueOf(asuLevel * 2 - 113));
		}
	}
	
	/**
	 * CDMA counterpart of onCellSnapshot: code 13 is shown as EVDO Rev. 0, code 0 blanks the cell
	 * views through clearCellViews, and any other code writes the name, CDMA identifiers and
	 * signal strength.
	 */
	@Override
	public void onCellScan(CellLocation cellLocation, String triggerCode, long timestamp, boolean simAbsent, String operatorCode,
			boolean inCall, Boolean authStatus, Boolean roamingStatus, String operatorName, String protType, String carrierName,
			Integer baseStationId, Integer networkId, Integer systemId, Integer signalStrengthAsuCpl, Integer mobileNetworkTypeCode,
			LocationFix locationFix, int timeDelta, int evdoDbm, int evdoEcio, int evdoSnr, int cdmaDbm, int cdmaEcio,
			Integer baseLatitude, Integer baseLongitude, Integer lac3g, Integer cid3g, List<NeighboringCellInfo> scanedCells, NetworkInfo networkInfo,
			Integer mcc, Integer mnc, Integer usn, Integer sid, Integer nid,
			Integer levelAsu) {
		if(mobileNetworkTypeCode != 13) {
			this.lteLayout.setVisibility(View.GONE);
		}
		
		// Treat network type LTE as EVDO (Rev. 0)
		if(mobileNetworkTypeCode == 13) {
			mobileNetworkTypeCode = 5;
		}
		
		// With no coverage only the carrier name stays visible; the switch below therefore never
		// sees code 0.
		if(mobileNetworkTypeCode == 0) {
			clearCellViews(carrierName);
		} else {
			
			// CDMA and 1xRTT report their strength in the CDMA value
			if(mobileNetworkTypeCode == 4 || mobileNetworkTypeCode == 7) {
				// For CDMA (4) and 1xRTT (7) the displayed dBm is taken from cdmaDbm; every other
				// code shows evdoDbm unchanged.
				evdoDbm = cdmaDbm;
			}
			
			String networkName;
			
			switch (mobileNetworkTypeCode) {
				case 4 : {
					networkName = "CDMA (Voice Only)";
				} break;
				case 14 : {
					networkName = "eHRPD";
				} break;
				case 5 : {
					networkName = "EVDO (Rev. 0)";
				} break;
				case 6 : {
					networkName = "EVDO (Rev. A)";
				} break;
				case 12 : {
					networkName = "EVDO (Rev. B)";
				} break;
				case 7 : {
					networkName = "1xRTT";
				} break;
				case 0 : {
					networkName = "No Coverage";
				} break;
				default:
					networkName = "? " + mobileNetworkTypeCode;
				break;
			}
			
			voiceConnectionText.setText(this.viewerApp.getString(R.string.brilevex_ft_voice_connection) + String.format(" (%s)", networkName));
			
			cdmaCarrierText.setText(carrierName);
			cdmaBaseStationText.setText(String.valueOf(baseStationId));
			cdmaNetworkIdText.setText(String.valueOf(networkId));
			cdmaSystemIdText.setText(String.valueOf(systemId));
			cdmaCarrierText.setText(String.valueOf(carrierName));
			
			if(this.signalStrengthText != null)
			{
				// The dBm value is shown as delivered, unlike the ASU conversion in
				// onCellSnapshot.
				this.signalStrengthText.setText(String.valueOf(evdoDbm));
			}
		}
	}
	
	/**
	 * WiMax handling
	 */
	private boolean wimaxSupported = false;
	
	/**
	 * Writes the WiMax fields only when onCreateView found WiMax support; each value is an Object
	 * rendered with String.valueOf, so a missing one shows as "null".
	 */
	@Override
	public void onWimaxScan(String operatorCode, boolean simAbsent, Boolean inCall, LocationFix locationFix, NetworkInfo networkInfo,
			Object wimaxConnectionState, Object wimaxBandwidth, Object wimaxCenterFrequency, Object wimaxChannel,
			Object wimaxCinr, Object wimaxDetectedBaseStationId, Object wimaxHandover, Object wimaxMaxTxPower, Object wimaxNetworkId,
			Object wimaxRssi,
			Integer rssi, Integer levelAsu,
			String protType, String carrierName, Integer lac, Integer cid, Integer signal,
			String operatorName, Integer mnc, Integer mobileCountryCode, Integer networkTypeCode, WimaxInfo wimaxInfo) {
		if(this.wimaxSupported) {
			wimaxStateText.setText(String.valueOf(wimaxConnectionState));
			wimaxNetworkIdText.setText(String.valueOf(wimaxNetworkId));
			wimaxTxPowerText.setText(String.valueOf(wimaxMaxTxPower));
			wimaxRssiText.setText(String.valueOf(wimaxRssi));
			wimaxChannelText.setText(String.valueOf(wimaxChannel));
			wimaxBaseStationText.setText(String.valueOf(wimaxDetectedBaseStationId));
			wimaxHandoverText.setText(String.valueOf(wimaxHandover));
		}
	}
	
	/**
	 * LTE handling
	 */
	@Override
	public void onLteScan(String triggerCode, boolean simAbsent, Boolean inCall, LocationFix locationFix, NetworkInfo networkInfo,
			LteSignalInformation lteSignal, Integer absConfigInLAC, Integer mobileNetTypCode, String operatorName, String operatorCode, String carrierName, String cellInfo,
			ServiceState serviceState, Integer lat, Integer lng, Integer usn, Integer sid,
			Integer cellid, Integer rsrq, String phoneType, String cellIdentity, String cellSignalStrength, String wifiDebugInfo, int lastStrength) {
		
		// Only this callback makes the LTE section visible; the other cell callbacks only hide it.
		// A null or non-13 code hides it and returns before any LTE field is touched.
		if(mobileNetTypCode == null || mobileNetTypCode != 13) {
			lteLayout.setVisibility(View.GONE);
			return;
		}
		
		{
			lteLayout.setVisibility(View.VISIBLE);
			voiceConnectionText.setText(this.viewerApp.getString(R.string.brilevex_ft_voice_connection) + String.format(" (%s)", "LTE"));
		}
		
		{
			operatorNameText.setText(operatorName);
			carrierNameText.setText(carrierName);
		}
		
		// SignalRanges returns null for values it cannot use, and each null is shown as "N/A"
		// below; RSRQ also depends on the device model.
		Integer rsrp_signal = SignalRanges.getRsrp(mobileNetTypCode, (Integer) lteSignal.rsrp, (Integer) lteSignal.dbm);
		Integer rsrq_signal = SignalRanges.getRsrq(mobileNetTypCode, (Integer) lteSignal.rsrq, Build.MODEL);
		Integer cqi_signal = SignalRanges.getCqi(mobileNetTypCode, (Integer) lteSignal.cqi);
		Integer snr_signal = SignalRanges.getSnr(mobileNetTypCode, (Integer) lteSignal.rssnr, (Integer) lteSignal.snr);
		SignalRanges.getRssi(mobileNetTypCode, (Integer) lteSignal.rssi, (Integer) lteSignal.asu);
		
		{
			if(rsrp_signal == null) {
				lteRsrpText.setText("N/A");
			} else {
				lteRsrpText.setText(rsrp_signal + "dBm");
			}
			
			if(rsrq_signal == null) {
				lteRsrqText.setText("N/A");
			} else {
				lteRsrqText.setText(rsrq_signal + "dB");
			}
			
			if(cqi_signal == null) {
				lteCqiText.setText("N/A");
			} else {
				lteCqiText.setText(String.valueOf(cqi_signal));
			}
			
			if(snr_signal == null) {
				lteSnrText.setText("N/A");
			} else {
				lteSnrText.setText(String.valueOf(snr_signal));
			}
		}
		
		try {
		    // getAllCellInfo may return null, which leaves PCI, CI and TAC unchanged. Each
		    // registered LTE cell overwrites the three fields, so with several the last one in the
		    // list wins.
		    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
		    if (cellInfoList != null) {
		    	for (final CellInfo info : cellInfoList) {
			        if (info instanceof CellInfoLte && info.isRegistered()) {
			            
			    		//Pci
			    		int cellPci = ((CellInfoLte) info).getCellIdentity().getPci();
			    		// MAX_VALUE, MIN_VALUE and -1 are treated as unknown and shown as "N/A";
			    		// the same rule applies to CI and TAC.
			    		if(cellPci == Integer.MAX_VALUE || cellPci == -1 || cellPci == Integer.MIN_VALUE)
			    		{
			    			ltePciText.setText("N/A");
			    		}
			    		else
			    		{
			    			ltePciText.setText(String.valueOf(cellPci));
			    		}
			    		
			    		//Ci
			    		int cellCi = ((CellInfoLte) info).getCellIdentity().getCi();
			    		if(cellCi == Integer.MAX_VALUE || cellCi == -1 || cellCi == Integer.MIN_VALUE)
			    		{
			    			lteCiText.setText("N/A");
			    		}
			    		else
			    		{
			    			lteCiText.setText(String.valueOf(cellCi));
			    		}
			    		
			    		//Tac
			    		int cellTac = ((CellInfoLte) info).getCellIdentity().getTac();
			    		if(cellTac == Integer.MAX_VALUE || cellTac == -1 || cellTac == Integer.MIN_VALUE)
			    		{
			    			lteTacText.setText("N/A");
			    		}
			    		else
			    		{
			    			lteTacText.setText(String.valueOf(cellTac));
			    		}
			        }
			    }
		    }
		}
		catch(java.lang.Throwable x)
		{
			// Any failure while reading cell info marks only PCI as "Not available"; CI and TAC
			// keep whatever they showed before.
			ltePciText.setText("Not available");
		}
	}
	
	/**
	 * Blanks the GSM identifiers and PSC but still writes carrierName to both the CDMA and GSM
	 * carrier views.
	 */
	private void clearCellViews(String carrierName) {
		lacText.setText("");
		cidText.setText("");
		operatorNameText.setText("");
		cdmaCarrierText.setText(carrierName);
		carrierNameText.setText(carrierName);
		pscText.setText("");
	}
	
	/**
	 * Registered with locationManager in onStart; its callbacks are empty, so the GPS views change
	 * only through polling in updateGpsViews.
	 */
	private MyLocationObserver locationObserver = new MyLocationObserver();
	
	/**
	 * Each refresh normalises the current network type and shows the GSM layout when the phone or
	 * network type is GSM, the CDMA layout when either is CDMA, and neither otherwise; GSM is
	 * tested first, so it wins when both could match.
	 */
	private void updateCellInfo()
	{
		// Update the network type
		int networkTypeCode = NetworkTypes2.normalize(this.telephonyManager.getNetworkType());
		NetworkType networkType = NetworkType.fromTypeCodes(0, networkTypeCode);
		
		// Select the right cell info view
		if(this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || NetworkType.GSM == networkType) {
			cdmaLayout.setVisibility(View.GONE);
			gsmLayout.setVisibility(View.VISIBLE);
		} else if(this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || NetworkType.CDMA == networkType) {
			gsmLayout.setVisibility(View.GONE);
			cdmaLayout.setVisibility(View.VISIBLE);
		} else {
			cdmaLayout.setVisibility(View.GONE);
			gsmLayout.setVisibility(View.GONE);
		}
		
		// Runs on every pass, so the settings button stays hidden once the loop is running.
		if(settingsButton != null)
		{
			settingsButton.setVisibility(View.GONE);
		}
		if(scanInfoLayout != null)
		{
			scanInfoLayout.setVisibility(View.VISIBLE);
		}
		if(sendInfoLayout != null)
		{
			sendInfoLayout.setVisibility(View.VISIBLE);
		}
		
		if(viewerApp.currentNetworkType >= 0 && viewerApp.currentNetworkType < 0) {
			clearCellViews("");
		}
		
		// Counters update only while a scan runs; wifiCountText is the only one null-checked, so
		// the others must exist whenever it does.
		if(viewerApp.isScanRunning() && wifiCountText != null) {
			scanCountText.setText(String.valueOf(viewerApp.counterV));
			cellCountText.setText(String.valueOf(viewerApp.cellCount));
			wifiCountText.setText(String.valueOf(viewerApp.itemCount));
			positionCountText.setText(String.valueOf(viewerApp.positionCount));
		}
	}

	//Record (most of the time) gps info
	private void updateGpsViews()
	{
		//If the GPS is enabled
		if(!locationManager.isGpsEnabled()) {
			// With GPS off only the status text and icon change; speed, accuracy and satellite
			// count keep the values last shown.
			gpsStatusText.setText("NO GPS");
			gpsStatusImage.setImageResource(this.fieldTestResources.gpsOffDrawable());
		} else {
			//Satellite info
			if (locationManager.getGpsState().gpsStatus != null) {
				// A satellite counts as "in use" when its SNR exceeds 20, not by whether it served
				// the fix; 8 visible with 5 above SNR 20 shows "5 / 8".
				int visibleSatellites = 0;
				int inUse = 0;
				for (GpsSatellite satellite : locationManager.getGpsState().gpsStatus.getSatellites()) {
					visibleSatellites++;
					if (satellite.getSnr() > 20) {
						inUse++;
					}
				}
				satellitesText.setText(inUse + " / " + visibleSatellites);
			} else {
				satellitesText.setText("? / ?");
			}
			
			//If we have a fix, display speed & accuracy
			if(locationManager.getLastFix() != null) {
				// The formats need a floating-point speed and an integral accuracy; a mismatch
				// throws, which handleMessage catches and which ends the refresh loop.
				gpsSpeedText.setText(String.format("%.2f m/s", locationManager.getLastFix().speed));
				gpsAccuracyText.setText(String.format("%d m", locationManager.getLastFix().getAccuracy()));
				
				// Status precedence is expired fix, then bad GPS quality, then a bad position, and
				// only then OK; the first matching state sets both text and icon.
				if(locationManager.getLastFix().isExpired()) {
					gpsStatusText.setText("TOO OLD");
					gpsStatusImage.setImageResource(this.fieldTestResources.gpsWarningDrawable());
				} else if (!locationManager.getGpsState().goodQuality) {
					gpsStatusText.setText("BAD QUALITY");
					gpsStatusImage.setImageResource(this.fieldTestResources.gpsWarningDrawable());
				} else {
					if(locationManager.getLastFix().isPositionBad()) {
						gpsStatusText.setText("POSITION BAD");
						gpsStatusImage.setImageResource(this.fieldTestResources.gpsWarningDrawable());
					} else {
						gpsStatusText.setText("OK");
						gpsStatusImage.setImageResource(this.fieldTestResources.gpsOkDrawable());
					}
				}
			} else { //Otherwise, display waiting message
				gpsSpeedText.setText("N/A");
				gpsAccuracyText.setText("N/A");
				
				//Set to default, red
				gpsStatusImage.setImageResource(this.fieldTestResources.gpsOffDrawable());
				
				//Display message
				gpsStatusText.setText("WAITING FOR FIRST POS.");
				gpsStatusImage.invalidate();
			}
		}
	}

	/**
	 * Only the visibility of the Wi-Fi and WiMax sections depends on the active network: Wi-Fi
	 * shows its section, WiMax shows its own, and no connection, mobile data or any other type
	 * hides both.
	 */
	private void updateConnectivityViews() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if(ni == null || ni.isConnected() == false) {
			if(ni != null) {
				NetworkInfo.DetailedState ds = ni.getDetailedState();
				String dsn = String.valueOf(ds);
			}
			wimaxLayout.setVisibility(View.GONE);
			wifiLayout.setVisibility(View.GONE);
		} else {
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				wimaxLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				
				String name = ni.getTypeName();
				String subname = ni.getSubtypeName();
				NetworkInfo.DetailedState ds = ni.getDetailedState();
				String.format("%s (%s)", this.formatAppString(this.fieldTestResources.mobileConnectionString(), subname), String.valueOf(ds));
			} else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				wimaxLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.VISIBLE);
				String.format(this.formatAppString(this.fieldTestResources.connectionString(), "WIFI"), ni.getSubtypeName());
			} else if (ni.getType() == ConnectivityManager.TYPE_WIMAX) {
				wimaxLayout.setVisibility(View.VISIBLE);
				wifiLayout.setVisibility(View.GONE);
				this.formatAppString(this.fieldTestResources.connectionString(), "WiMax");
			} else {
				wimaxLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.GONE);
				this.getAppString(this.fieldTestResources.connectionString());
			}
		}
	}
	
	/**
	 * The queued figure is the sum of two static values from BrilevexApplication, clamped so a
	 * negative sum shows as 0 (for example -5 shows "0").
	 */
	private void updateSendViews() {
	    long queuedCount = BrilevexApplication.lastUpdateCheck + BrilevexApplication.lastReportTime;
	    queuedCountText.setText(""+ (queuedCount >= 0 ? queuedCount : 0));
	    
	    senderStatusText.setText(NetworkMessagingService.isSenderBusy() ? "SENDING" : "IDLE");
	}
	
	private void updateNothing() {
	}
	
	/**
	 * Satisfies the LocationObserver contract with empty callbacks; fix, error and GPS-state
	 * changes are picked up by the polling loop instead.
	 */
	private class MyLocationObserver implements LocationObserver  {
		@Override
		public void onErrorCleared() {
		}
		
		@Override
		public void onGpsDisabled() {
		}
		
		@Override
		public void onError(String provider) {
		}
		
		@Override
		public void onFix(final LocationFix fix) {
		}
	}
}
