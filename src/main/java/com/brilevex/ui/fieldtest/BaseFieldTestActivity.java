/*
 * Shows a live field-test screen with cellular (GSM, CDMA, LTE), Wi-Fi, WiMAX, GPS and traffic
 * readings. onCreate builds the layout and binds every view through ids taken from brilevexStore.
 * onStart acquires the screen and Wi-Fi locks, registers the location listener, creates the
 * scanner and Wi-Fi receiver, and posts refresh message 0. handleRefreshMessage then redraws the
 * phone, GPS, network and traffic views and reposts itself every refreshDelayMs until onStop sets
 * stopped and releases the same resources. Scan callbacks from ScanResultListener write their
 * readings into the views as they arrive, and subclasses supply the service class and wake-lock
 * tag.
 */
package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.BrilevexPrefs;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.STOP_REASON;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.AbstractScanner;
import com.brilevex.coverage.scan.ScanResultListener;
import com.brilevex.coverage.scan.ScannerFactory;
import com.brilevex.coverage.scan.WifiReceiver;
import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.coverage.scan.wimax.WimaxProvider;
import com.brilevex.pps.LocationFix;
import com.brilevex.viewer.R;
import telsavan.common.SignalRanges;
import telsavan.crash.CrashReporter;
import telsavan.location.DeviceIds;
import telsavan.location.NetworkListener;

import java.util.List;
import java.util.SortedSet;

/**
 * Base screen for the field test. All view ids come from brilevexStore, and the per-second refresh
 * runs only between onStart and onStop. Subclasses may supply the collection service class and the
 * wake-lock tag.
 */
public abstract class BaseFieldTestActivity extends Activity implements ScanResultListener {

	/**
	 * Only one of these two panels is visible at a time; updatePhoneViews picks it from the
	 * telephony phone type and hides both for other phone types.
	 */
	protected View gsmPanel;
	protected View cdmaPanel;
	/**
	 * Set by updateTrafficView to SENDING or IDLE, depending on whether the messaging sender is
	 * busy.
	 */
	protected TextView networkActivityView;

	protected TextView headerView;
	protected TextView connectionView;

	/**
	 * Made visible by updateNetworkView only when the active connected network is Wi-Fi.
	 */
	private View wifiPanel;
	protected TextView wifiRssiView;
	protected TextView wifiLinkSpeedView;

	/**
	 * Shown by onLteScan for network type 13 and hidden by onCellScan, onCellSnapshot and
	 * onLteScan for any other type.
	 */
	private View ltePanel;
	protected TextView rsrpView;
	protected TextView rsrqView;
	/**
	 * LTE SINR from onLteScan; it is separate from sinrView, which onCellScan fills in the cell
	 * panel.
	 */
	protected TextView sinrView2;
	protected TextView cqiView;
	protected TextView pciView;
	protected TextView cellIdentityView;
	protected TextView tacView;
	/**
	 * Filled by updatePhoneViews with four application counters, only while a scan is running.
	 */
	protected TextView lteStatView1;
	protected TextView lteStatView2;
	protected TextView lteStatView3;
	protected TextView lteStatView4;

	/**
	 * Made visible by updateNetworkView only when the active connected network is WiMAX;
	 * onWimaxScan fills its fields.
	 */
	private View wimaxPanel;
	protected TextView bandView;
	protected TextView signalLevelView;
	protected TextView modeView;
	protected TextView bandwidthView;
	protected TextView signalQualityView;
	protected TextView pathLossView;
	protected TextView rssiDbmView;

	/**
	 * Receives the clamped sum of two application counters from updateTrafficView.
	 */
	protected TextView bytesTotalView;
	
	protected TextView gpsStatusView;
	protected TextView gpsSpeedView;
	protected TextView gpsAltitudeView;
	protected TextView gpsSatellitesView;

	// Keeps the screen on (dimmed) while the field test is shown
	private PowerManager.WakeLock wakeLock;

	// Keeps Wi-Fi active in scan-only mode
	private WifiManager.WifiLock wifiLock;

	/**
	 * Both start at -1.
	 */
	private int lastCellId = -1;
	private int pendingNetworkType = -1;

	// Delay in ms to refresh main activity UI.
	private static int refreshDelayMs = 1000;

	// --------- Views used to show cell details ---------
	protected TextView cellRowView;
	protected TextView cellStateView;
	protected TextView cellIdView;
	protected TextView cellOperatorView;
	protected TextView cellInfoView;
	protected TextView cellSignalView;
	protected TextView cellTypeView;
	protected TextView cellSignalLabelView;
	protected TextView rssiView;
	protected TextView qualityView;
	protected TextView sinrView;
	
	private View touchPanel;
	private View infoPanel;
	private View detailsPanel;

	protected TextView subtitleView;
	protected TextView nameView;

	// --------- View used to show SSID and BSSID of Wifi network -----
	protected TextView ssidView;
	protected TextView bssidView;

	// ---------- other views and activities -------------------------
	protected RelativeLayout helpOverlay;
	/**
	 * False at creation; onCreate also hides helpOverlay so the flag and the view agree.
	 */
	protected boolean helpVisible = false;
	protected final HelpArrows helpArrows = new HelpArrows();

	// ---------- Data members ---------------------------------------
	private TelephonyManager telephonyManager;
	protected BrilevexApplication brilevexApp;
	private FrameLayout rootLayout;

	private ImageView gpsIcon;
	private LinearLayout satelliteContainer;
	private Object lock = new Object();
	/**
	 * Cleared in onStart and set in onStop; handleRefreshMessage reposts the next refresh only
	 * while it is false, so the loop ends after onStop.
	 */
	protected boolean stopped;
	protected BrilevexPrefs brilevexStore;
	private String appKey;
	private ConnectivityManager connectivityManager;
	protected String versionName;
	private DeviceIds gpsTracker;
	/**
	 * Set in onCreate when the WimaxProvider probe reports a device; onWimaxScan writes its views
	 * only when this is true.
	 */
	private boolean cellularActive = false;
	/**
	 * A new scanner is created in every onStart and stopped in the matching onStop.
	 */
	private AbstractScanner scanSession;
	private WifiReceiver wifiReceiver;
	/**
	 * The same instance is added in onStart and removed in onStop, so removal matches the
	 * registration.
	 */
	private NetworkListener networkListener = new TrackerListener(this);
	/**
	 * onStart posts the first message 0 here, and handleRefreshMessage posts each later one after
	 * refreshDelayMs.
	 */
	protected final Handler refreshHandler = new Handler(new RefreshCallback(this));

	/**
	 * Shows a blocking error dialog if the application build is not valid.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume; the dialog cannot be cancelled, so the OK button with
		// BuildErrorListener is the only way out.
		if (!brilevexApp.enabledFlag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"We are sorry but due to a build error, the application cannot run.\n\nPlease contact Northwind and we will provide an immediate update.\n\nClick OK to close the app.")
					.setCancelable(false).setPositiveButton(android.R.string.ok, new BuildErrorListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Sends a stop command with reason MANUAL through startService; with the base getServiceClass
	 * returning null, nothing is sent.
	 */
	protected void stopCollectionService() {
		if (getServiceClass() != null) {
			this.startService(new Intent(this, getServiceClass()).putExtra(
					"command", "COMMAND_STOP").putExtra("WHY_STOP", STOP_REASON.MANUAL));
		}
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application, its time offset and the anonymous id are set up before super.onCreate.
		brilevexApp = (BrilevexApplication) getApplication();
		CommonCONST.refreshTimeOffset(true, brilevexApp);
		this.appKey = CommonCONST.getAnonymousPhoneId(brilevexApp);
		// If the package is not found, versionName keeps a marker string carrying the exception
		// message, so it is never left null.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "ERROR_GETTING_VERSION-" + e.getMessage();
		}

		// Used by onStart and onStop to add and remove networkListener, and by updateGpsView for
		// fix and satellite data.
		gpsTracker = DeviceIds.getInstance(this, false);
		connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		super.onCreate(savedInstanceState);
		// A full-screen FrameLayout is the content root, and activity_details is inflated into it.
		rootLayout = new FrameLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LayoutInflater.from(this).inflate(R.layout.activity_details, rootLayout);
		setContentView(rootLayout);

		// A nested FrameLayout stacks fragment_details and helpOverlay; the overlay is added
		// second, so it draws above the details when made visible.
		ViewGroup detailsContainer = (ViewGroup) rootLayout
				.findViewById(R.id.details_container);
		FrameLayout details = new FrameLayout(this);
		details.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Inflating with attachToRoot false takes layout params from detailsContainer but lets the
		// view be added to the inner FrameLayout instead.
		helpOverlay = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.help_background, detailsContainer, false);
		helpOverlay.setVisibility(View.INVISIBLE);
		helpVisible = false;

		details.addView(LayoutInflater.from(this).inflate(R.layout.fragment_details,
				detailsContainer, false));
		details.addView(helpOverlay);
		detailsContainer.addView(details);

		TelephonyManager phoneService = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		ViewIds ids = new ViewIds(this);
		// The probe is used only to detect a device here: when it is available, its receivers are
		// unregistered at once, cellularActive is set and the modem view replaces the no-modem
		// view; otherwise the reverse views are shown.
		WimaxProvider probe = WimaxProvider.create(this, ids);
		if (probe != null && probe.isAvailable()) {
			cellularActive = true;
			probe.unregisterReceivers(this);
			findViewById(brilevexStore.getModemViewId()).setVisibility(View.VISIBLE);
			findViewById(brilevexStore.getNoModemViewId()).setVisibility(View.GONE);
		} else {
			findViewById(brilevexStore.getModemViewId()).setVisibility(View.GONE);
			findViewById(brilevexStore.getNoModemViewId()).setVisibility(View.VISIBLE);

		}
		// Optional view: when the layout has no such id, findViewById returns null and no touch
		// listener is attached.
		touchPanel = findViewById(brilevexStore.getTouchPanelId());
		if (touchPanel != null) {
			touchPanel.setOnTouchListener(new PanelTouchListener(this));
		}
		
		infoPanel = findViewById(brilevexStore.getInfoPanelId());
		detailsPanel = findViewById(brilevexStore.getDetailsPanelId());
		
		// The header shows the anonymous phone id, when the layout has a header view.
		headerView = (TextView) findViewById(brilevexStore.getHeaderViewId());
		if (headerView != null) {
			headerView.setText(CommonCONST.getAnonymousPhoneId(brilevexApp));
		}
		
		cdmaPanel = findViewById(brilevexStore.getCdmaPanelId());
		gsmPanel = findViewById(brilevexStore.getGsmPanelId());
		connectionView = (TextView) findViewById(brilevexStore.getConnectionViewId());
		
		// Wifi views
		wifiPanel = findViewById(brilevexStore.getWifiPanelId());
		bssidView = (TextView) findViewById(brilevexStore.getBssidViewId());
		ssidView = (TextView) findViewById(brilevexStore.getSsidViewId());
		wifiRssiView = (TextView) findViewById(brilevexStore.getWifiRssiViewId());
		wifiLinkSpeedView = (TextView) findViewById(brilevexStore.getWifiLinkSpeedViewId());

		// LTE panel
		ltePanel = findViewById(brilevexStore.getLtePanelId());
		rsrpView = (TextView) findViewById(brilevexStore.getRsrpViewId());
		rsrqView = (TextView) findViewById(brilevexStore.getRsrqViewId());
		sinrView2 = (TextView) findViewById(brilevexStore.getLteSinrViewId());
		cqiView = (TextView) findViewById(brilevexStore.getCqiViewId());
		pciView = (TextView) findViewById(brilevexStore.getPciViewId());
		cellIdentityView = (TextView) findViewById(brilevexStore.getCellIdentityViewId());
		tacView = (TextView) findViewById(brilevexStore.getTacViewId());
		wimaxPanel = findViewById(brilevexStore.getWimaxPanelId());
		bandView = (TextView) findViewById(brilevexStore.getBandViewId());
		signalLevelView = (TextView) findViewById(brilevexStore.getSignalLevelViewId());
		modeView = (TextView) findViewById(brilevexStore.getModeViewId());
		bandwidthView = (TextView) findViewById(brilevexStore.getBandwidthViewId());
		signalQualityView = (TextView) findViewById(brilevexStore.getSignalQualityViewId());
		pathLossView = (TextView) findViewById(brilevexStore.getPathLossViewId());
		rssiDbmView = (TextView) findViewById(brilevexStore.getRssiDbmViewId());
		cellInfoView = (TextView) findViewById(brilevexStore.getCellInfoViewId());
		cellRowView = (TextView) findViewById(brilevexStore.getCellRowViewId());
		cellStateView = (TextView) findViewById(brilevexStore.getCellStateViewId());
		cellSignalView = (TextView) findViewById(brilevexStore.getCellSignalViewId());
		cellSignalLabelView = (TextView) findViewById(brilevexStore.getCellSignalLabelViewId());
		cellIdView = (TextView) findViewById(brilevexStore.getCellIdViewId());
		subtitleView = (TextView) findViewById(brilevexStore.getSubtitleViewId());
		nameView = (TextView) findViewById(brilevexStore.getNameViewId());
		cellOperatorView = (TextView) findViewById(brilevexStore.getCellOperatorViewId());
		cellTypeView = (TextView) findViewById(brilevexStore.getCellTypeViewId());
		rssiView = (TextView) findViewById(brilevexStore.getRssiViewId());
		qualityView = (TextView) findViewById(brilevexStore.getQualityViewId());
		sinrView = (TextView) findViewById(brilevexStore.getSinrViewId());
		satelliteContainer = (LinearLayout) findViewById(brilevexStore.getSatelliteContainerId());
		gpsSpeedView = (TextView) findViewById(brilevexStore.getGpsSpeedViewId());
		gpsAltitudeView = (TextView) findViewById(brilevexStore.getGpsAltitudeViewId());
		networkActivityView = (TextView) findViewById(brilevexStore.getNetworkActivityViewId());
		gpsSatellitesView = (TextView) findViewById(brilevexStore.getGpsSatellitesViewId());
		gpsStatusView = (TextView) findViewById(brilevexStore.getGpsStatusViewId());
		gpsIcon = (ImageView) findViewById(brilevexStore.getGpsIconId());
	
		lteStatView1 = (TextView) findViewById(brilevexStore.getLteStatView1Id());
		lteStatView2 = (TextView) findViewById(brilevexStore.getLteStatView2Id());
		lteStatView3 = (TextView) findViewById(brilevexStore.getLteStatView3Id());
		lteStatView4 = (TextView) findViewById(brilevexStore.getLteStatView4Id());

		bytesTotalView = (TextView) findViewById(brilevexStore.getBytesTotalViewId());

	}

	/**
	 * Base returns null; subclasses override it to name a receiver class.
	 */
	protected Class getReceiverClass() {
		return null;
	}

	/**
	 * Base returns null, which makes stopCollectionService do nothing; subclasses return the
	 * collection service to stop.
	 */
	protected Class getServiceClass() {
		return null;
	}
	
	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		brilevexApp.registerActivity(this);
		// The tag comes from the subclass; a null tag is replaced by a fixed default inside
		// acquireWakeLock.
		acquireWakeLock(getWakeLockTag());
		gpsTracker.addListener(networkListener, brilevexApp);
		// The scanner is given this activity as its result listener, so the onCellScan,
		// onWifiScan, onWimaxScan and onLteScan callbacks land here.
		scanSession = ScannerFactory.createScanner(this, false, null,
				(BrilevexApplication) getApplication(), this, false, true, false);
		scanSession.forceNextReport();
		wifiReceiver = new WifiReceiver(this, this, brilevexApp, true, null, false);

		// Must be cleared before the first refresh message is posted, or handleRefreshMessage
		// would not repost.
		stopped = false;

		// Placeholders until the first scan callback and GPS refresh replace them.
		rssiView.setText("N/A");
		qualityView.setText("N/A");
		sinrView.setText("N/A");
		gpsSpeedView.setText("N/A");
		gpsAltitudeView.setText("N/A");
		gpsStatusView.setText("OFF");
		gpsSatellitesView.setText("N/A");
		NetworkMessagingService.loadCounters(brilevexApp);

		// Start the refresh handler.
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Base returns null, and acquireWakeLock then uses its default tag.
	 */
	protected String getWakeLockTag(){
		return null;
	}
	
	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Teardown mirrors onStart; a delayed refresh already queued still runs once, sees
		// stopped, and does not repost.
		super.onStop();
		gpsTracker.removeListener(networkListener);
		scanSession.stop();
		stopped = true;
		wifiReceiver.stop();
		releaseWakeLock();
		brilevexApp.unregisterActivity(this);
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds three French confirmation dialogs by id: 0 confirms erasing data exported to SD
		// up to the id stored under nms_max_id_last_extract (-1 when absent), 1 confirms
		// extraction, 2 confirms cancelling the extraction; any other id gets an empty dialog.
		AlertDialog.Builder builder = null;
		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this)
					.setTitle("Demande de confirmation")
					.setMessage(
							"Les données extraites vers la SD seront maintenant effacées du téléphone, jusqu'à id="
									+ brilevexApp.getSharedPrefs()
											.getLong("nms_max_id_last_extract", -1)
									+ "\n"
									+ "AVEZ VOUS VERIFIE QUE L'EXTRACTION A REUSSI?\n\n"
									+ "Ne faites ceci que si Northwind vous l'a demandé ou vous risquez de perdre des données collectées")
					.setPositiveButton(android.R.string.yes,
							new ExportConfirmListener(this))
					.setNegativeButton(android.R.string.no,
							new ExportCancelListener(this));
			return builder.create();
		case 1:
			builder = new AlertDialog.Builder(this)
					.setTitle("Demande de confirmation")
					.setMessage(
							"Extraction des données à envoyer au serveur. Vous pourrez ensuite confirmer que l'extraction a réussi ou annuler.\n\n"
									+ "Ne faites ceci que si Northwind vous l'a demandé ou vous risquez de perdre des données collectées.")
					.setPositiveButton(android.R.string.yes,
							new ExtractListener(this))
					.setNegativeButton(android.R.string.no,
							new ExtractCancelListener(this));
			return builder.create();
		case 2:
			builder = new AlertDialog.Builder(this)
					.setTitle("Demande de confirmation")
					.setMessage(
							"Annulation de l'extraction des données vers la SD.\n\n"
									+ "Ne faites ceci que si Northwind vous l'a demandé ou vous risquez de perdre des données collectées.")
					.setPositiveButton(android.R.string.yes,
							new CancelExtractListener(this))
					.setNegativeButton(android.R.string.no,
							new KeepExtractListener(this));
			return builder.create();
		default:
			return (new AlertDialog.Builder(this)).create();
		}
	}

	/**
	 * networkType is an Integer compared with int literals, so a null value throws
	 * NullPointerException on unboxing.
	 */
	@Override
	public void onCellScan(CellLocation location, String dataState,
			long timestamp, boolean genuine, String dataType,
			boolean inService, Boolean inServiceStrict,
			Boolean noServiceStrict, String cellType, String protType, String mnc,
			Integer cid, Integer neighbours, Integer neighbour, Integer signalAsu,
			Integer networkType, LocationFix cellSnapshot, int bitError,
			int dbm, int bitErrorRate, int asu, int dbm2, int asu2, Integer lteLevel, Integer lteDbm, Integer lteAsu, Integer rsrp,
			List<NeighboringCellInfo> cellInfoList, NetworkInfo networkInfo, Integer mcc,
            Integer mnc2, Integer tac, Integer nci, Integer pci, Integer levelAsu) {
		// The LTE panel is only hidden here; onLteScan is the callback that shows it.
		if (networkType != 13) {
			ltePanel.setVisibility(View.GONE);
		}
		// For display, type 13 is remapped to 5 after the LTE panel check, so 13 never reaches the
		// later type-0 and CDMA branches.
		if (networkType == 13) {
			networkType = 5;
		}
		// Type 0 blanks the cell views, puts mnc in cellInfoView and skips all signal updates.
		if (networkType == 0) {
			clearCellViews(mnc);
			return;
		}

		// For types 4 and 7 the second dBm and ASU values replace the first, and asu set to -1
		// makes the SINR view show N/A below.
		if (networkType == 4 || networkType == 7) {
			// CDMA: use the alternate values and show no SINR.
			asu = -1;
			bitErrorRate = asu2;
			dbm = dbm2;
		}
		// cellInfoView is set twice; the second write wins, so a null mnc shows as the text null.
		cellInfoView.setText(mnc);

		cellIdView.setText(String.valueOf(cid));
		subtitleView.setText(String.valueOf(neighbours));
		nameView.setText(String.valueOf(neighbour));
		cellInfoView.setText(String.valueOf(mnc));

		if (rssiView != null) {
			rssiView.setText(String.valueOf(dbm));
		}
		if (qualityView != null) {
			// Quality is the bit error rate divided by ten, e.g. 57 shows as 5.7.
			qualityView.setText(String.valueOf(bitErrorRate / 10.0f));
		}
		if (sinrView != null) {
			// -1 marks a missing value; CDMA types force it, so they always show N/A here.
			if (asu != -1) {
				sinrView.setText(String.valueOf(asu));
			} else {
				sinrView.setText("N/A");
			}
		}
	}

	@Override
	public void onCellSnapshot(String dataState, long timestamp,
			boolean genuine, String dataType, Integer signalStrength,
			boolean inService, Boolean inServiceStrict, String cellRow,
			boolean noServiceStrict, Integer cellState, Integer mnc, String cid,
			String cellOperator, String protType, Integer signalAsu, Integer cellInfo, LocationFix cellSnapshot, int cdmaDbm,
			int cdmaEcio, int evdoDbm, List<NeighboringCellInfo> cellInfoList, NetworkInfo networkInfo, ServiceState serviceState,
            Integer tac, Integer lteLevel, Integer lteDbm, Integer lteAsu, Integer rsrp, Integer signalStrength2) {

		// cellInfo and mnc must not be null; unboxing a null throws NullPointerException.
		int signalLevelType = cellInfo;
		// Only type 13 keeps the LTE panel's current visibility; any other type hides it.
		if (signalLevelType != 13) {
			ltePanel.setVisibility(View.GONE);
		}
		// Precedence makes this (mnc >> 16) & 0xFFF; e.g. mnc 0x00010000 gives 1, so the type
		// becomes -3, while 0x0000FFFF gives 0 and -2.
		if (signalLevelType == 13) {
			// LTE: classify by bits 16-27 of the value
			if ((mnc >> 16 & 0xFFF) > 0) {
				signalLevelType = -3;
			} else {
				signalLevelType = -2;
			}
		}

		// Types 0, 1 and 2 map to their own level, and 3, 8, 9, 10, 15 and 30 map to 3; anything
		// else, including the LTE codes -2 and -3, leaves level 0.
		int signalLevel = 0;

		switch (signalLevelType) {
		case 0:
			signalLevel = 0;
			break;
		case 1:
			signalLevel = 1;
			break;
		case 2:
			signalLevel = 2;
			break;
		case 3:
		case 8:
		case 9:
		case 10:
		case 15:
		case 30:
			signalLevel = 3;
			break;
		default:
			break;
		}

		// At level 3 the signal row is shown with the value, or with Not available when the value
		// is null or -1; below level 3 both label and value are hidden.
		if (signalStrength != null && signalStrength != -1 && signalLevel >= 3) {
			cellSignalView.setText(String.valueOf(signalStrength));
			cellSignalLabelView.setVisibility(View.VISIBLE);
			cellSignalView.setVisibility(View.VISIBLE);
		} else {
			if (signalLevel < 3) {
				cellSignalLabelView.setVisibility(View.GONE);
				cellSignalView.setVisibility(View.GONE);
			} else {
				cellSignalView.setVisibility(View.VISIBLE);
				cellSignalLabelView.setVisibility(View.VISIBLE);
				cellSignalView.setText("Not available");
			}
		}
		
		// Parameters go into views as they stand: cellState to the row view, mnc to the state
		// view, cid to the operator view and cellOperator to the info view.
		cellRowView.setText(String.valueOf(cellState));
		cellStateView.setText(String.valueOf(mnc));
		cellOperatorView.setText(cid);
		cellInfoView.setText(cellOperator);

		// e.g. cdmaEcio 20 gives 20 * 2 - 113 = -73, and 31 gives -51.
		if (rssiView != null) {
			// ASU to dBm
			rssiView.setText(String.valueOf(cdmaEcio * 2 - 113));
		}
	}

	/**
	 * Called by onCellScan for network type 0 with mnc as data, so the info view keeps that text
	 * while the other cell fields are emptied.
	 */
	private void clearCellViews(String data) {
		cellRowView.setText("");
		cellStateView.setText("");
		cellOperatorView.setText("");
		cellInfoView.setText(data);
		cellTypeView.setText("");
		cellSignalView.setText("");
	}

	/**
	 * Wi-Fi details are shown only when the active network is Wi-Fi, and wifiInfo must then be
	 * non-null; otherwise all four views show No cov.
	 */
	@Override
	public void onWifiScan(Boolean wifiEnabled, SortedSet<ScanResult> scanResults,
			LocationFix cellSnapshot, long wifiTimestamp, WifiInfo wifiInfo,
			NetworkInfo activeNetworkInfo) {
		if (activeNetworkInfo != null) {
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				bssidView.setText(wifiInfo.getBSSID());

				String ssid = wifiInfo.getSSID();
				// From API 17 getSSID may wrap the name in double quotes, which are stripped here,
				// e.g. "Home" with quotes becomes Home.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
						ssid = ssid.substring(1, ssid.length() - 1);
					}
				}
				ssidView.setText(ssid);

				wifiRssiView.setText(String.valueOf(wifiInfo.getRssi()));
				// Link speed is reported in Mbps, so the unit is appended to the raw number.
				wifiLinkSpeedView.setText(wifiInfo.getLinkSpeed() + " Mbps");
			} else {
				bssidView.setText("No cov.");
				ssidView.setText("No cov.");
				wifiRssiView.setText("No cov.");
				wifiLinkSpeedView.setText("No cov.");
			}
		} else {
			bssidView.setText("No cov.");
			ssidView.setText("No cov.");
			wifiRssiView.setText("No cov.");
			wifiLinkSpeedView.setText("No cov.");
		}
	}
	
	@Override
	public void onWimaxScan(String connectionType, boolean agent,
			Boolean genuine, LocationFix cellSnapshot, NetworkInfo networkInfo,
			Object lteLevel, Object lteDbm, Object lteAsu, Object cqi, Object cellTimingAdvance,
			Object asu2, Object absoluteRfChannelNumber, Object lteSignalStrength, Object rsrp, Object rsrq, Integer nci,
			Integer levelAsu, String protType, String carrierName, Integer lac, Integer cid, Integer signal,
			String operatorName, Integer mnc, Integer mcc, Integer networkTypeCode, WimaxInfo wimaxInfo) {
		// Writes only when onCreate found the probe device; values go through String.valueOf, so a
		// null reading shows as the text null.
		if (cellularActive) {
			signalLevelView.setText(String.valueOf(lteLevel));
			rssiDbmView.setText(String.valueOf(rsrp));
			pathLossView.setText(String.valueOf(lteSignalStrength));
			signalQualityView.setText(String.valueOf(rsrq));
			modeView.setText(String.valueOf(cqi));
			bandwidthView.setText(String.valueOf(asu2));
			bandView.setText(String.valueOf(absoluteRfChannelNumber));
		}
	}

	/**
	 * The LTE panel is shown only for network type 13; any other type, including null, hides it.
	 */
	@Override
	public void onLteScan(String cellState, boolean isLocked, Boolean isSignalAvailable, LocationFix cellSnapshot, NetworkInfo networkInfo, 
			LteSignalInformation heatmapCell, Integer tac, Integer networkType, String plmn,
			String operatorAlphaShort, String operatorAlphaLong, String cellInfoText, ServiceState serviceState,
			Integer mcc, Integer mnc, Integer ta, Integer nci, Integer cellId, Integer rsrq,
			String cqi, String cqiTableIndex, String csiRsrp, String csiRsrq, int lastStrength) {
		if(networkType != null && networkType == 13 ){
			ltePanel.setVisibility(View.VISIBLE);
			// heatmapCell must be non-null, and its fields are cast to Integer before SignalRanges
			// normalizes them; a null result means no usable value and shows N/A.
			Integer rsrpUInt32 = SignalRanges.getRsrp(networkType, (Integer) heatmapCell.rsrp, (Integer) heatmapCell.dbm);
			Integer rsrqUInt32 = SignalRanges.getRsrq(networkType, (Integer) heatmapCell.rsrq, Build.MODEL);
			Integer sinrUInt32 = SignalRanges.getSnr(networkType, (Integer) heatmapCell.rssnr, (Integer) heatmapCell.snr);
			Integer cqiUInt32 = SignalRanges.getCqi(networkType, (Integer) heatmapCell.cqi);
			SignalRanges.getRssi(networkType, (Integer) heatmapCell.rssi, (Integer) heatmapCell.asu);
			
			if(rsrpUInt32 == null){
				rsrpView.setText("N/A");
			}else{
				rsrpView.setText(rsrpUInt32+"dBm");
			}
			if(rsrqUInt32 == null){
				rsrqView.setText("N/A");
			}else{
				rsrqView.setText(rsrqUInt32+"dB");
			}
			if(sinrUInt32 == null){
				sinrView2.setText("N/A");
			}else{
				sinrView2.setText(sinrUInt32.toString());
			}
			if(cqiUInt32 == null){
				
				cqiView.setText("N/A");
			}else{
				cqiView.setText(cqiUInt32.toString());
			}
			// getAllCellInfo can throw without location permission or return null on some devices;
			// either failure is caught and only the PCI view shows Not available.
			try{
				
				List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
				// Every LTE entry overwrites the three views, so the last LTE cell in the list is
				// the one shown.
				for (CellInfo cellInfo : cellInfos) {
					if (cellInfo instanceof CellInfoLte) {
						CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
						int p = cellInfoLte.getCellIdentity().getPci();
						// -1, Integer.MIN_VALUE and Integer.MAX_VALUE are treated as unknown;
						// Integer.MAX_VALUE is the platform's unavailable marker for these
						// identity fields.
						if(p==-1||p==Integer.MIN_VALUE||p==Integer.MAX_VALUE){
							pciView.setText("N/A");
						}else{
							pciView.setText(p+"");
						}
						int c = cellInfoLte.getCellIdentity().getCi();
						if(c==-1||c==Integer.MIN_VALUE||c==Integer.MAX_VALUE){
							cellIdentityView.setText("N/A");
						}else{
							cellIdentityView.setText(c+"");
						}
						int t = cellInfoLte.getCellIdentity().getTac();
						if(t==-1||t==Integer.MIN_VALUE||t==Integer.MAX_VALUE){
							tacView.setText("N/A");
						}else{
							tacView.setText(t+"");
						}
					}
				}
			}catch (Throwable e) {
				pciView.setText("Not available");
			}
		}else{
			ltePanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only while wakeLock is null, so repeated calls create no second lock; the Wi-Fi lock is
	 * created inside the same check.
	 */
	public void acquireWakeLock(String tag) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
						tag == null ? "Northwind" : tag);
				if (wakeLock != null) {
					// With reference counting off, the single release in releaseWakeLock frees the
					// lock however many times acquire ran.
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();
				}
			}

			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wifiManager != null) {
				// Scan-only mode keeps Wi-Fi scanning available without holding a full connection.
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,
						"FieldTest");
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}
			}
		}
	}

	/**
	 * Fields are nulled after release so the next acquireWakeLock creates fresh locks, and a
	 * second call here does nothing.
	 */
	public void releaseWakeLock() {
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
	 * Updates the phone type panels and the collection statistics.
	 */
	private void updatePhoneViews() {
		// getPhoneType is queried for each branch; GSM shows the GSM panel, CDMA the CDMA panel,
		// and other types hide both.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			cdmaPanel.setVisibility(View.GONE);
			gsmPanel.setVisibility(View.VISIBLE);
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			gsmPanel.setVisibility(View.GONE);
			cdmaPanel.setVisibility(View.VISIBLE);
		} else {
			cdmaPanel.setVisibility(View.GONE);
			gsmPanel.setVisibility(View.GONE);
		}
		// Each refresh hides the touch panel and shows the info and details panels.
		if(touchPanel != null){
			touchPanel.setVisibility(View.GONE);
		}
		if(infoPanel != null){
			infoPanel.setVisibility(View.VISIBLE);
		}
		if(detailsPanel != null){
			detailsPanel.setVisibility(View.VISIBLE);
		}
		if (brilevexApp.currentNetworkType >= 0 && brilevexApp.currentNetworkType < 0) {
			clearCellViews("");
		}
		// Only lteStatView3 is null-checked, so the other three stat views are assumed present
		// with it.
		if (brilevexApp.isScanRunning() && lteStatView3 != null) {
			lteStatView1.setText(String.valueOf(brilevexApp.counterV));
			lteStatView2.setText(String.valueOf(brilevexApp.cellCount));
			lteStatView3.setText(String.valueOf(brilevexApp.itemCount));
			lteStatView4.setText(String.valueOf(brilevexApp.positionCount));
		}
	}

	/**
	 * Updates view for traffic stats.
	 */
	private void updateTrafficView() {
		// The two static values are summed and a negative total shows as 0, e.g. -5 gives 0.
		long total = BrilevexApplication.lastUpdateCheck + BrilevexApplication.lastReportTime;
		bytesTotalView
				.setText(Long.toString((total >= 0) ? total : 0));
		networkActivityView.setText((NetworkMessagingService.isSenderBusy()) ? "SENDING"
				: "IDLE");
	}

	/**
	 * Update view for GPS.
	 */
	void updateGpsView() {
		// Without GPS, the status shows NO GPS with the off icon and the speed, altitude and
		// satellite views are left as they were.
		if (!gpsTracker.hasGps()) {
			gpsStatusView.setText("NO GPS");
			gpsIcon.setImageResource(brilevexStore.getGpsOffIconId());
		} else {
			int satUsed = 0;
			int satVisible = 0;

			if (gpsTracker.getStatus().gpsStatus != null) {
				for (GpsSatellite sat : gpsTracker.getStatus().gpsStatus
						.getSatellites()) {
					satVisible++;
					// A satellite counts as used when its SNR is above 20, e.g. SNRs 35, 18 and 22
					// show 2 / 3.
					if (sat.getSnr() > 20) {
						satUsed++;
					}
				}
				gpsSatellitesView.setText(satUsed + " / " + satVisible);
			} else {
				gpsSatellitesView.setText("? / ?");
			}

			if (gpsTracker.getLastPosition() != null) {
				// String.format uses the default locale, so 3.456 shows as 3.46 m/s or with a
				// comma on other locales.
				gpsSpeedView.setText(String.format("%.2f m/s",
						gpsTracker.getLastPosition().speed));
				gpsAltitudeView.setText(String.format("%d m", gpsTracker.getLastPosition().getAltitude()));

				// Checks run in priority order: an old fix wins over bad quality, which wins over
				// a bad position, and only a fix passing all three shows OK.
				if (gpsTracker.getLastPosition().isTooOld()) {
					gpsStatusView.setText("TOO OLD");
					gpsIcon.setImageResource(brilevexStore.getGpsWarningIconId());
				} else if (gpsTracker.getStatus().goodQuality == false) {
					gpsStatusView.setText("BAD QUALITY");
					gpsIcon.setImageResource(brilevexStore.getGpsWarningIconId());
				} else if (gpsTracker.getLastPosition().isBad()) {
					gpsStatusView.setText("POSITION BAD");
					gpsIcon.setImageResource(brilevexStore.getGpsWarningIconId());
				} else {
					gpsStatusView.setText("OK");
					gpsIcon.setImageResource(brilevexStore.getGpsOkIconId());
				}
			} else {
				// A GPS with no fix yet resets speed and altitude and shows the waiting status
				// with the off icon.
				gpsSpeedView.setText("N/A");
				gpsAltitudeView.setText("N/A");
				gpsIcon.setImageResource(brilevexStore.getGpsOffIconId());
				gpsStatusView.setText("WAITING FOR FIRST POS.");
				gpsIcon.invalidate();
			}
		}
	}

	/**
	 * Updates text view details for network connection
	 */
	private void updateNetworkView() {
		// The status text is chosen by connection state: none, not connected (detailed state
		// name), mobile (subtype in a string resource plus state), Wi-Fi, WiMAX or other; Wi-Fi
		// and WiMAX also show their own panel and every other case hides both.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		String connDetails = null;
		if (info == null) {
			connDetails = "No connection";
			wimaxPanel.setVisibility(View.GONE);
			wifiPanel.setVisibility(View.GONE);
		} else if (!info.isConnected()) {
			connDetails = String.valueOf(info.getDetailedState());
			wimaxPanel.setVisibility(View.GONE);
			wifiPanel.setVisibility(View.GONE);
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			wimaxPanel.setVisibility(View.GONE);
			wifiPanel.setVisibility(View.GONE);
			info.getTypeName();
			String carrier = info.getSubtypeName();
			NetworkInfo.DetailedState state = info.getDetailedState();
			// The mobile text resource takes the subtype name as its argument, and the detailed
			// state is appended in parentheses.
			connDetails = String.format("%s (%s)",
					getString(brilevexStore.getMobileConnectionTextId(), carrier), String.valueOf(state));
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			wimaxPanel.setVisibility(View.GONE);
			wifiPanel.setVisibility(View.VISIBLE);
			String subtypeName = info.getSubtypeName();
			// The connection text resource is used as a format pattern with the Wi-Fi subtype
			// name.
			connDetails = String.format(getString(brilevexStore.getConnectionTextId()), subtypeName);
		} else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
			wimaxPanel.setVisibility(View.VISIBLE);
			wifiPanel.setVisibility(View.GONE);
			connDetails = getString(brilevexStore.getConnectionTextId());
		} else {
			wimaxPanel.setVisibility(View.GONE);
			wifiPanel.setVisibility(View.GONE);
			connDetails = getString(brilevexStore.getConnectionTextId());
		}

		connectionView.setText(connDetails);
	}

	/**
	 * Refreshes all views on message 0 and schedules the next refresh until stopped.
	 */
	protected boolean handleRefreshMessage(int message) {
		// Only message 0 triggers work, and every message returns true; reposting sits inside the
		// try, so an exception in any update is reported and the loop stops because no next
		// message is posted.
		if (message == 0) {
			try {
				updatePhoneViews();
				updateGpsView();
				updateNetworkView();
				updateTrafficView();

				if (!stopped) {
					refreshHandler.sendEmptyMessageDelayed(0, refreshDelayMs);
				}
			} catch (Throwable e) {
				CrashReporter.getInstance().report(this, e);
			}
		}
		return true;
	}

}
