/*
 * Flattens one ScanData record into a serializable set of public fields. These cover scan identity
 * and time, device details, location, one cell's signal values, the first network entry and the
 * connected Wi-Fi network. All the work happens in the constructor, which picks a single cell,
 * normalises its dBm reading and fills in a missing Wi-Fi name. The remaining methods only read
 * the location fields.
 */
package com.brilevex.sdk;

import android.location.Location;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class ScanResults implements Serializable {

    // Scan
    public String scanGuid;
    /**
     * Scan time in epoch milliseconds; scanTimestamp is the same moment formatted in the device's
     * default time zone.
     */
    public long scanTime;
    public String scanTimestamp;
    public String scanReason;

    // Brilevex device
    public String brilevexDeviceId;
    public String deviceModel;
    public String deviceManufacturer;
    public String deviceBrand;
    public String androidVersion;
    public String brilevexSdkVersion;
    public boolean missingPhoneStatePermission;

    // Location
    public Float locationAccuracy;
    public Double latitude;
    public Double longitude;

    // Device Info
    public boolean airplaneMode;
    public String networkCountryIso;
    public String networkOperator;
    public String networkOperatorName;
    public Integer dataNetworkType;
    public String dataNetworkTypeName;
    public String simCountryIso;
    public String simOperator;
    public String simOperatorName;
    public Integer simState;
    public String simStateName;
    public String simPhoneNumber;
    public Integer dataState;
    public String dataStateName;
    public Integer callState;
    public String callStateName;
    /**
     * Signal level in dBm from the chosen cell, normalised in the constructor to the range
     * -175..-35 or set to null.
     */
    public Integer cellDbm;
    public Integer lteRsrp;
    public Integer lteRsrq;
    public Integer lteRssnr;
    public Integer lteCqi;
    public Integer lteTac;
    public Integer cdmaEcio;
    public Integer cdmaDbm;
    public Integer evdoEcio;
    public Integer evdoDbm;
    public Integer evdoSnr;
    public String networkClass;
    public String networkTypeName;
    public String networkSubTypeName;
    public String networkState;
    /**
     * Stays null unless cell info exists.
     */
    public Boolean isNetworkRoaming = null;

    // WIFI
    public String wifiBssid;
    public String wifiSsid;
    public Integer wifiRssi;

    /**
     * scanData and its device, location and deviceInfo, along with deviceInfo.networks, are
     * dereferenced without checks, so all of them must be non-null.
     */
    ScanResults(ScanData scanData) {
        // Scan attributes
        this.scanGuid = scanData.guid;
        this.scanTime = scanData.time;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.scanTime);

        this.scanTimestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();
        this.scanReason = scanData.reason;

        // BrilevexDevice attributes
        this.brilevexDeviceId = scanData.device.brilevexDeviceId;
        this.deviceModel = scanData.device.model;
        this.deviceManufacturer = scanData.device.manufacturer;
        this.deviceBrand = scanData.device.brand;
        this.androidVersion = scanData.device.androidVersion;
        this.brilevexSdkVersion = scanData.device.sdkVersion;
        this.missingPhoneStatePermission = scanData.device.missingPhoneStatePermission;

        // Location attributes
        this.locationAccuracy = scanData.location.accuracy;
        this.latitude = scanData.location.latitude;
        this.longitude = scanData.location.longitude;

        this.airplaneMode = scanData.deviceInfo.airplaneMode;

        // Cell Info attributes
        CellInfo cellInfo = scanData.deviceInfo.getCellInfo();
        if (cellInfo != null) {
            this.networkCountryIso = cellInfo.networkCountryIso;
            this.networkOperator = cellInfo.networkOperator;
            this.networkOperatorName = cellInfo.networkOperatorName;
            this.dataNetworkType = cellInfo.dataNetworkType;
            this.dataNetworkTypeName = cellInfo.dataNetworkTypeName;
            this.simCountryIso = cellInfo.simCountryIso;
            this.simOperator = cellInfo.simOperator;
            this.simOperatorName = cellInfo.simOperatorName;
            this.simState = cellInfo.simState;
            this.simStateName = cellInfo.simStateName;
            this.simPhoneNumber = cellInfo.simPhoneNumber;
            this.dataState = cellInfo.dataState;
            this.dataStateName = cellInfo.dataStateName;
            this.callState = cellInfo.callState;
            this.callStateName = cellInfo.callStateName;

            // Only one cell list is used, tried in the order LTE, GSM, CDMA, WCDMA, then the
            // overall signal strength, and only the first entry of that list. A device that
            // reports both LTE and GSM cells gets LTE values only.
            if(cellInfo.lteCells != null && cellInfo.lteCells.size() > 0) {
                // LTE
                this.cellDbm = cellInfo.lteCells.get(0).dbm;

                this.lteRsrp = cellInfo.lteCells.get(0).rsrp;
                this.lteRsrq = cellInfo.lteCells.get(0).rsrq;
                this.lteRssnr = cellInfo.lteCells.get(0).rssnr;
                this.lteCqi = cellInfo.lteCells.get(0).cqi;
                this.lteTac = cellInfo.lteCells.get(0).tac;
            } else if (cellInfo.gsmCells != null && cellInfo.gsmCells.size() > 0){
                // GSM
                this.cellDbm = cellInfo.gsmCells.get(0).dbm;
            } else if (cellInfo.cdmaCells != null && cellInfo.cdmaCells.size() > 0) {
                this.cellDbm = cellInfo.cdmaCells.get(0).dbm;
                this.cdmaEcio = cellInfo.cdmaCells.get(0).cdmaEcio;
                this.cdmaDbm = cellInfo.cdmaCells.get(0).cdmaDbm;
                this.evdoEcio = cellInfo.cdmaCells.get(0).evdoEcio;
                this.evdoDbm = cellInfo.cdmaCells.get(0).evdoDbm;
                this.evdoSnr = cellInfo.cdmaCells.get(0).evdoSnr;
            } else if (cellInfo.wcdmaCells != null && cellInfo.wcdmaCells.size() > 0){
                // WCDMA
                this.cellDbm = cellInfo.wcdmaCells.get(0).dbm;
            }  else if (cellInfo.signalStrength != null) {
                this.cellDbm = cellInfo.signalStrength.dbm;
            }

            this.isNetworkRoaming = cellInfo.networkRoaming;

            // A positive reading is negated, anything below -175 is clamped to -175, and anything
            // above -35 is discarded. So 80 becomes -80, -200 becomes -175, and 20 becomes -20 and
            // then null.
            if (this.cellDbm != null) {
                if (this.cellDbm > 0) {
                    this.cellDbm = -this.cellDbm;
                }
                if (this.cellDbm < -175) {
                    this.cellDbm = -175;
                }
                if (this.cellDbm > -35) {
                    this.cellDbm = null;
                }
            }
        }

        // Network
        if (scanData.deviceInfo.networks.size() > 0) {
            final NetworkInfoEntry firstNetwork = scanData.deviceInfo.networks.get(0);
            this.networkClass =  firstNetwork.networkClass;
            this.networkTypeName = firstNetwork.typeName;
            this.networkSubTypeName = firstNetwork.subTypeName;
            this.networkState = firstNetwork.state;
        }

        // WIFI
        if (scanData.deviceInfo.wifiNetworks != null && scanData.deviceInfo.wifiNetworks.size() > 0) {
            // Takes the first network flagged as connected; the Wi-Fi fields stay null if none is.
            for (final WifiNetwork wifiNetwork : scanData.deviceInfo.wifiNetworks) {
                if (wifiNetwork.connected) {
                    this.wifiBssid = wifiNetwork.bssid;
                    this.wifiSsid = wifiNetwork.ssid;
                    this.wifiRssi = wifiNetwork.rssi;
                    break;
                }
            }
        }

        // Correct data inconsistencies
        if (this.networkTypeName != null
                && this.networkTypeName.equals("WIFI")
                && this.wifiSsid == null) {
            this.wifiSsid = "Unknown Network";
        }
    }

    /**
     * Whether the scan was initiated by the app.
     */
    public boolean wasRequestedWithLocation() {
        // Compares against the APP_INITIATED reason name, so any other reason, or a null
        // scanReason, gives false.
        return WorkType.ScanReason.APP_INITIATED.toString().equals(this.scanReason);
    }

    /**
     * Whether the scan results contain a latitude and a longitude.
     */
    public boolean hasLocationData() {
        return (this.latitude != null && this.longitude != null);
    }

    /**
     * Get the location object attached to the scan results. Returns null if the scan results have no location attached
     */
    public Location getLocation() {
        if(hasLocationData()) {
            // The provider name is ScanResults; only latitude and longitude are copied, not the
            // accuracy.
            Location location = new Location("ScanResults");
            location.setLatitude(this.latitude);
            location.setLongitude(this.longitude);
            return location;
        }

        return null;
    }
}
