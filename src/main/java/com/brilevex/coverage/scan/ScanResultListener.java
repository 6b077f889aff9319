/*
 * Declares the callbacks through which scanning code delivers cell, Wi-Fi, LTE and WiMAX
 * measurements to a receiver. Every callback carries a LocationFix and a NetworkInfo alongside its
 * radio readings, so an implementation gets position and connectivity context with each report.
 * Boxed parameters such as Integer and Boolean can arrive as null, while primitive ones always
 * hold a value.
 */
package com.brilevex.coverage.scan;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;

import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.pps.LocationFix;

import java.util.List;
import java.util.SortedSet;

/**
 * Interface for objects that receive the scanned information
 */
public interface ScanResultListener {

    /**
     * A cell report carries the CellLocation, subscriber and operator identifiers, battery
     * readings, LTE signal values and the neighbouring cell list. The battery values are primitive
     * ints, while the Integer signal fields can be null.
     */
    void onCellScan(CellLocation cellLocation, String imei, long date, boolean roaming, String imsi, boolean dataOn, Boolean dataRoaming, Boolean isInCallAudio, String dbm, String operator, String country, Integer tac, Integer ntp, Integer eci, Integer ecp, Integer lac, LocationFix location, int batteryScale, int batteryLevel, int batteryTemperature, int signalStrength, int binc, int jar, Integer rsrp, Integer rsrq, Integer rssi, Integer rssnr, List<NeighboringCellInfo> nl, NetworkInfo networkInfo, Integer regState, Integer pci, Integer earfcn, Integer dcdd, Integer bandwidth, Integer talo);

    /**
     * requestSuccess is a boxed Boolean and so can be null. result is a SortedSet, so its
     * iteration order is set by the set passed in.
     */
    void onWifiScan(Boolean requestSuccess, SortedSet<ScanResult> result, LocationFix cLP, long date, WifiInfo wifiInfo, NetworkInfo networkInfo);

    /**
     * Suppressed as unused for lint. A snapshot also receives the ServiceState and both operator
     * and alphaOperator strings.
     */
    @SuppressWarnings("unused")
    void onCellSnapshot(final String imei, final long date, final boolean roaming, final String imsi, final Integer tac, final boolean isVoiceCallActivated, final Boolean isInCallAudio, final String dbm, final boolean dataEnabled, final Integer eci, final Integer ecp, final String country, final String operator, final String alphaOperator, final Integer ntp, final Integer regState, LocationFix cLP, int signalStrength, int batteryScale, int batteryLevel, List<NeighboringCellInfo> neighbours, NetworkInfo networkInfo, ServiceState serviceState, Integer eci1, Integer rssi, Integer signalStrengthChange, Integer rsrp, Integer rsrq, Integer level);

    /**
     * LTE readings arrive as an LteSignalInformation object plus separate Integer fields, any of
     * which can be null.
     */
    void onLteScan(final String imei, final boolean signalStrengthChange, final Boolean isVoiceCallActivated, LocationFix locationFix, NetworkInfo networkInfo, LteSignalInformation information, Integer tac, Integer ecp, final String imsi, final String dbm, final String operator, final String alphaOperator, ServiceState serviceState, Integer regState, Integer rsrp, Integer rsrq, Integer tal, Integer rssi, Integer cqi, final String country, final String operator2, final String alphaOperator2, final String alphaOperatorNumber, int cdl);

    /**
     * The ten WiMAX metrics are typed Object, so an implementation has to check their runtime type
     * before use; a WimaxInfo is passed alongside them.
     */
    void onWimaxScan(final String imei, final boolean signalStrengthChange, final Boolean isVoiceCallActivated, LocationFix locationFix, NetworkInfo networkInfo, Object wimaxMetric1, Object wimaxMetric2, Object wimaxMetric3, Object wimaxMetric4, Object wimaxMetric5, Object wimaxMetric6, Object wimaxMetric7, Object wimaxMetric8, Object wimaxMetric9, Object wimaxMetric10, Integer bsid, Integer nsp, final String imsi, final String dbm, Integer cnl, Integer eci, Integer rssi, final String country, Integer cqi, Integer regState, Integer sinr, WimaxInfo info);
}
