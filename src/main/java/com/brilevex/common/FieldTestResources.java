package com.brilevex.common;

/**
 * The resource ids a field test screen reads its views, texts and GPS icons from, so one screen
 * class can drive layouts that name their views differently.
 */
public interface FieldTestResources {

	int cdmaBaseStationTextId();
	int cdmaCarrierTextId();
	int cdmaLayoutId();
	int cdmaNetworkIdTextId();
	int cdmaSystemIdTextId();
	int cellCountTextId();
	int cidTextId();
	int connectionString();
	int gpsAccuracyTextId();
	int gpsOffDrawable();
	int gpsOkDrawable();
	int gpsSpeedTextId();
	int gpsStatusImageId();
	int gpsStatusTextId();
	int gpsWarningDrawable();
	int gsmLayoutId();
	int lacTextId();
	int lteCiTextId();
	int lteCqiTextId();
	int lteLayoutId();
	int ltePciTextId();
	int lteRsrpTextId();
	int lteRsrqTextId();
	int lteSnrTextId();
	int lteTacTextId();
	int mobileConnectionString();
	int noWimaxSectionId();
	int operatorNameTextId();
	int optionalInfoTextId();
	int phoneIdTextId();
	int positionCountTextId();
	int pscLabelId();
	int pscTextId();
	int queuedCountTextId();
	int satellitesTextId();
	int scanCountTextId();
	int scanInfoLayoutId();
	int sendInfoLayoutId();
	int senderStatusTextId();
	int settingsButtonId();
	int signalStrengthTextId();
	int voiceConnectionTextId();
	int wifiBssidTextId();
	int wifiCountTextId();
	int wifiLayoutId();
	int wifiLinkSpeedTextId();
	int wifiRssiTextId();
	int wifiSsidTextId();
	int wimaxBaseStationTextId();
	int wimaxChannelTextId();
	int wimaxHandoverTextId();
	int wimaxLayoutId();
	int wimaxNetworkIdTextId();
	int wimaxRssiTextId();
	int wimaxSectionId();
	int wimaxStateTextId();
	int wimaxTxPowerTextId();
}
