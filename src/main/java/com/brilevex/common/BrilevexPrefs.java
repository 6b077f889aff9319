package com.brilevex.common;

/**
 * The ids of the field test screen's views, texts and GPS icons, so the screen can drive a layout
 * that names them as it likes.
 */
public interface BrilevexPrefs {

	int getHeaderViewId();
	int getTouchPanelId();
	int getInfoPanelId();
	int getBytesTotalViewId();
	int getNetworkActivityViewId();
	int getLteStatView1Id();
	int getLteStatView2Id();
	int getLteStatView3Id();
	int getLteStatView4Id();
	int getDetailsPanelId();
	int getConnectionViewId();
	int getGsmPanelId();
	int getCellRowViewId();
	int getCellStateViewId();
	int getCellIdViewId();
	int getCellOperatorViewId();
	int getCellInfoViewId();
	int getCellTypeViewId();
	int getCellSignalLabelViewId();
	int getCellSignalViewId();
	int getRssiViewId();
	int getQualityViewId();
	int getSinrViewId();
	int getCdmaPanelId();
	int getSubtitleViewId();
	int getNameViewId();
	int getLtePanelId();
	int getRsrpViewId();
	int getRsrqViewId();
	int getLteSinrViewId();
	int getCqiViewId();
	int getPciViewId();
	int getCellIdentityViewId();
	int getTacViewId();
	int getModemViewId();
	int getWimaxPanelId();
	int getBandViewId();
	int getSignalLevelViewId();
	int getModeViewId();
	int getBandwidthViewId();
	int getSignalQualityViewId();
	int getPathLossViewId();
	int getRssiDbmViewId();
	int getNoModemViewId();
	int getWifiPanelId();
	int getSsidViewId();
	int getBssidViewId();
	int getWifiRssiViewId();
	int getWifiLinkSpeedViewId();
	int getGpsIconId();
	int getGpsStatusViewId();
	int getGpsSpeedViewId();
	int getGpsAltitudeViewId();
	int getGpsSatellitesViewId();
	int getSatelliteContainerId();
	int getGpsOffIconId();
	int getGpsOkIconId();
	int getGpsWarningIconId();
	int getMobileConnectionTextId();
	int getConnectionTextId();
}
