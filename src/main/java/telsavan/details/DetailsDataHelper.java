package telsavan.details;

import com.brilevex.common.FieldTestResources;

import telsavan.resources.R;

/**
 * The views, texts and GPS icons of the details layout (v3_fragment_details).
 */
public class DetailsDataHelper implements FieldTestResources {

	@Override
	public int cdmaBaseStationTextId() {
		return R.id.details_cdma_bsid;
	}

	@Override
	public int cdmaCarrierTextId() {
		return R.id.details_cdma_carriername;
	}

	@Override
	public int cdmaLayoutId() {
		return R.id.details_cdma_layout;
	}

	@Override
	public int cdmaNetworkIdTextId() {
		return R.id.details_cdma_nid;
	}

	@Override
	public int cdmaSystemIdTextId() {
		return R.id.details_cdma_sid;
	}

	@Override
	public int cellCountTextId() {
		return R.id.details_cell_count;
	}

	@Override
	public int cidTextId() {
		return R.id.details_gsm_cid;
	}

	@Override
	public int connectionString() {
		return R.string.details_connection_text;
	}

	@Override
	public int gpsAccuracyTextId() {
		return R.id.details_gps_accuracy;
	}

	@Override
	public int gpsOffDrawable() {
		return R.drawable.v3_details_gps_off;
	}

	@Override
	public int gpsOkDrawable() {
		return R.drawable.v3_details_gps_ok;
	}

	@Override
	public int gpsSpeedTextId() {
		return R.id.details_gps_speed;
	}

	@Override
	public int gpsStatusImageId() {
		return R.id.details_gps_status_image;
	}

	@Override
	public int gpsStatusTextId() {
		return R.id.details_gps_status;
	}

	@Override
	public int gpsWarningDrawable() {
		return R.drawable.v3_details_gps_warning;
	}

	@Override
	public int gsmLayoutId() {
		return R.id.details_gsm_layout;
	}

	@Override
	public int lacTextId() {
		return R.id.details_gsm_lac;
	}

	@Override
	public int lteCiTextId() {
		return R.id.details_lte_cid;
	}

	@Override
	public int lteCqiTextId() {
		return R.id.details_lte_cqi;
	}

	@Override
	public int lteLayoutId() {
		return R.id.details_lte_layout;
	}

	@Override
	public int ltePciTextId() {
		return R.id.details_lte_pid;
	}

	@Override
	public int lteRsrpTextId() {
		return R.id.details_lte_rsrp;
	}

	@Override
	public int lteRsrqTextId() {
		return R.id.details_lte_rsrq;
	}

	@Override
	public int lteSnrTextId() {
		return R.id.details_lte_rssnr;
	}

	@Override
	public int lteTacTextId() {
		return R.id.details_lte_tac;
	}

	@Override
	public int mobileConnectionString() {
		return R.string.details_mobile_connection_text;
	}

	@Override
	public int noWimaxSectionId() {
		return R.id.details_no_wimax_section;
	}

	@Override
	public int operatorNameTextId() {
		return R.id.details_lte_carriername;
	}

	@Override
	public int optionalInfoTextId() {
		return R.id.details_optional_info;
	}

	@Override
	public int phoneIdTextId() {
		return R.id.details_data_phone_id;
	}

	@Override
	public int positionCountTextId() {
		return R.id.details_position_count;
	}

	@Override
	public int pscLabelId() {
		return R.id.details_gsm_psc_title;
	}

	@Override
	public int pscTextId() {
		return R.id.details_gsm_psc;
	}

	@Override
	public int queuedCountTextId() {
		return R.id.details_points_pending;
	}

	@Override
	public int satellitesTextId() {
		return R.id.details_gps_satellites;
	}

	@Override
	public int scanCountTextId() {
		return R.id.details_scan_count;
	}

	@Override
	public int scanInfoLayoutId() {
		return R.id.details_scan_info_layout;
	}

	@Override
	public int sendInfoLayoutId() {
		return R.id.details_send_info_layout;
	}

	@Override
	public int senderStatusTextId() {
		return R.id.details_data_sending_status;
	}

	@Override
	public int settingsButtonId() {
		return R.id.details_settings_button;
	}

	@Override
	public int signalStrengthTextId() {
		return R.id.details_gsm_dbm;
	}

	@Override
	public int voiceConnectionTextId() {
		return R.id.details_voice_connection;
	}

	@Override
	public int wifiBssidTextId() {
		return R.id.details_wifi_bssid;
	}

	@Override
	public int wifiCountTextId() {
		return R.id.details_wifi_count;
	}

	@Override
	public int wifiLayoutId() {
		return R.id.details_wifi_layout;
	}

	@Override
	public int wifiLinkSpeedTextId() {
		return R.id.details_wifi_link_speed;
	}

	@Override
	public int wifiRssiTextId() {
		return R.id.details_wifi_rssi;
	}

	@Override
	public int wifiSsidTextId() {
		return R.id.details_wifi_ssid;
	}

	@Override
	public int wimaxBaseStationTextId() {
		return R.id.details_wimax_bsc_mac;
	}

	@Override
	public int wimaxChannelTextId() {
		return R.id.details_wimax_channel;
	}

	@Override
	public int wimaxHandoverTextId() {
		return R.id.details_wimax_handover;
	}

	@Override
	public int wimaxLayoutId() {
		return R.id.details_wimax_layout;
	}

	@Override
	public int wimaxNetworkIdTextId() {
		return R.id.details_wimax_nspid;
	}

	@Override
	public int wimaxRssiTextId() {
		return R.id.details_wimax_rssi;
	}

	@Override
	public int wimaxSectionId() {
		return R.id.details_wimax_section;
	}

	@Override
	public int wimaxStateTextId() {
		return R.id.details_wimax_state_value;
	}

	@Override
	public int wimaxTxPowerTextId() {
		return R.id.details_wimax_txpower;
	}
}
