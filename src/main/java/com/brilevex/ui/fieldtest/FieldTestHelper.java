package com.brilevex.ui.fieldtest;

import com.brilevex.common.BrilevexPrefs;
import com.brilevex.viewer.R;

/**
 * The ids of the details screen's field test layout (fragment_details).
 */
public class FieldTestHelper implements BrilevexPrefs {

	@Override
	public int getHeaderViewId() {
		return R.id.details_header;
	}

	@Override
	public int getTouchPanelId() {
		return R.id.details_touch_panel;
	}

	@Override
	public int getInfoPanelId() {
		return R.id.details_info_panel;
	}

	@Override
	public int getBytesTotalViewId() {
		return R.id.details_bytes_total;
	}

	@Override
	public int getNetworkActivityViewId() {
		return R.id.details_network_activity;
	}

	@Override
	public int getLteStatView1Id() {
		return R.id.details_stat_scans;
	}

	@Override
	public int getLteStatView2Id() {
		return R.id.details_stat_cells;
	}

	@Override
	public int getLteStatView3Id() {
		return R.id.details_stat_wifi;
	}

	@Override
	public int getLteStatView4Id() {
		return R.id.details_stat_positions;
	}

	@Override
	public int getDetailsPanelId() {
		return R.id.details_details_panel;
	}

	@Override
	public int getConnectionViewId() {
		return R.id.details_connection;
	}

	@Override
	public int getGsmPanelId() {
		return R.id.details_gsm_panel;
	}

	@Override
	public int getCellRowViewId() {
		return R.id.details_cell_row;
	}

	@Override
	public int getCellStateViewId() {
		return R.id.details_cell_state;
	}

	@Override
	public int getCellIdViewId() {
		return R.id.details_cell_id;
	}

	@Override
	public int getCellOperatorViewId() {
		return R.id.details_cell_operator;
	}

	@Override
	public int getCellInfoViewId() {
		return R.id.details_cell_info;
	}

	@Override
	public int getCellTypeViewId() {
		return R.id.details_cell_type;
	}

	@Override
	public int getCellSignalLabelViewId() {
		return R.id.details_cell_signal_label;
	}

	@Override
	public int getCellSignalViewId() {
		return R.id.details_cell_signal;
	}

	@Override
	public int getRssiViewId() {
		return R.id.details_gsm_dbm;
	}

	@Override
	public int getQualityViewId() {
		return R.id.details_quality;
	}

	@Override
	public int getSinrViewId() {
		return R.id.details_sinr;
	}

	@Override
	public int getCdmaPanelId() {
		return R.id.details_cdma_panel;
	}

	@Override
	public int getSubtitleViewId() {
		return R.id.details_cdma_nid;
	}

	@Override
	public int getNameViewId() {
		return R.id.details_cdma_sid;
	}

	@Override
	public int getLtePanelId() {
		return R.id.details_lte_panel;
	}

	@Override
	public int getRsrpViewId() {
		return R.id.details_lte_rsrp;
	}

	@Override
	public int getRsrqViewId() {
		return R.id.details_lte_rsrq;
	}

	@Override
	public int getLteSinrViewId() {
		return R.id.details_lte_sinr;
	}

	@Override
	public int getCqiViewId() {
		return R.id.details_lte_cqi;
	}

	@Override
	public int getPciViewId() {
		return R.id.details_lte_pci;
	}

	@Override
	public int getCellIdentityViewId() {
		return R.id.details_lte_ci;
	}

	@Override
	public int getTacViewId() {
		return R.id.details_lte_tac;
	}

	@Override
	public int getModemViewId() {
		return R.id.details_modem;
	}

	@Override
	public int getWimaxPanelId() {
		return R.id.details_wimax_panel;
	}

	@Override
	public int getBandViewId() {
		return R.id.details_wimax_band;
	}

	@Override
	public int getSignalLevelViewId() {
		return R.id.details_wimax_signal_level;
	}

	@Override
	public int getModeViewId() {
		return R.id.details_wimax_mode;
	}

	@Override
	public int getBandwidthViewId() {
		return R.id.details_wimax_bandwidth;
	}

	@Override
	public int getSignalQualityViewId() {
		return R.id.details_wimax_signal_quality;
	}

	@Override
	public int getPathLossViewId() {
		return R.id.details_wimax_path_loss;
	}

	@Override
	public int getRssiDbmViewId() {
		return R.id.details_wimax_rssi_dbm;
	}

	@Override
	public int getNoModemViewId() {
		return R.id.details_no_modem;
	}

	@Override
	public int getWifiPanelId() {
		return R.id.details_wifi_panel;
	}

	@Override
	public int getSsidViewId() {
		return R.id.details_wifi_ssid;
	}

	@Override
	public int getBssidViewId() {
		return R.id.details_wifi_bssid;
	}

	@Override
	public int getWifiRssiViewId() {
		return R.id.details_wifi_rssi;
	}

	@Override
	public int getWifiLinkSpeedViewId() {
		return R.id.details_wifi_link_speed;
	}

	@Override
	public int getGpsIconId() {
		return R.id.details_gps_icon;
	}

	@Override
	public int getGpsStatusViewId() {
		return R.id.details_gps_status;
	}

	@Override
	public int getGpsSpeedViewId() {
		return R.id.details_gps_speed;
	}

	@Override
	public int getGpsAltitudeViewId() {
		return R.id.details_gps_altitude;
	}

	@Override
	public int getGpsSatellitesViewId() {
		return R.id.details_gps_satellites;
	}

	@Override
	public int getSatelliteContainerId() {
		return R.id.details_satellite_container;
	}

	/** The GPS icon while there is no GPS or no position. */
	@Override
	public int getGpsOffIconId() {
		return R.drawable.v3_details_gps_off;
	}

	/** The GPS icon for a good position. */
	@Override
	public int getGpsOkIconId() {
		return R.drawable.v3_details_gps_ok;
	}

	/** The GPS icon for an old or poor position. */
	@Override
	public int getGpsWarningIconId() {
		return R.drawable.v3_details_gps_warning;
	}

	/** The mobile connection text, taking the network subtype name. */
	@Override
	public int getMobileConnectionTextId() {
		return R.string.details_mobile_connection_text;
	}

	/** The connection text of other networks, taking the subtype name. */
	@Override
	public int getConnectionTextId() {
		return R.string.details_connection_text;
	}
}
