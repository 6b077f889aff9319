/*
 * Decides whether a campaign's criteria still hold on this device right now, and builds criteria
 * from local settings in the same bundle format. checkOutOfBand walks the campaign bundle key by
 * key. It matches each present value, as a regular expression, against live device state such as
 * plugged state, SDK version, Wi-Fi, telephony identifiers, cell identity, network and location.
 * It returns a result naming the first criterion that fails, or null when all pass.
 * putConfigCriteria writes preference or default criteria under keys that checkOutOfBand reads, so
 * a bundle it fills can be checked the same way. matchesPattern, isPresent and compareVersions are
 * the shared comparison helpers.
 */
package com.brilevex.coverage.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ScreenStateMonitor;
import telsavan.battery.BatteryPolicy;
import telsavan.cell.CellInfoUtil;
import telsavan.location.LocationEstimate;
import telsavan.locator.LocationFinder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class CampaignCriteriaChecker {

    /**
     * Checks run in a fixed order and the first failure returns at once, so the reported
     * STOP_REASON is the earliest failing check, not a full list. Absent keys (per isPresent)
     * impose nothing. Airplane mode, and the lack of an active network when a ConnectivityManager
     * exists, stop the campaign whatever the bundle says. Any Throwable, such as a malformed regex
     * or a non-numeric coordinate, becomes OOB_EXCEPTION.
     */
    public static CriteriaCheckResult checkOutOfBand(BrilevexApplication application, Bundle campaignBundle) {
        CriteriaCheckResult res = null;

        try {
            TelephonyManager tMgr = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wm = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The stored campaign id is the text searched and the bundle's "c_i" is the pattern,
            // so a pattern covering only part of the id still matches because find() is
            // unanchored.
            String cid = application.getSharedPrefs().getString("c_i", null);
            String bundleCid = campaignBundle.getString("c_i");

            if (isPresent(bundleCid) && !matchesPattern(bundleCid, cid)) {
                // leave campaign
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_CAMPAIGN_ID, String.format("%s != %s", bundleCid, cid));
            }


            // check oob configuration
            Integer plugged = BatteryPolicy.getPluggedState(application);
            // The plugged state is turned into text with String.valueOf, so a null Integer becomes
            // the text "null" before matching.
            String bundlePlugged = campaignBundle.getString("bps");
            if (isPresent(bundlePlugged) && !matchesPattern(bundlePlugged, String.valueOf(plugged))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_BATTERY_PLUGGED_STATE, String.format("%s != %s", bundlePlugged, plugged));
            }

            String bundleSdkVersion = campaignBundle.getString("ssv");
            // Both version checks compare dot-separated components numerically against the local
            // version string. "ssv" stops the campaign when the bundle value sorts after the local one.
            if (isPresent(bundleSdkVersion) && compareVersions(bundleSdkVersion, "3.9.6.3ga") > 0) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_BRILEVEX_SDK_VERSION, String.format("%s < %s (local)", bundleSdkVersion, "3.9.6.3ga"));
            }
            // "ssvm" is the opposite bound to "ssv": the campaign stops when the bundle version
            // sorts before the local one. For example, "3.10" passes here but would stop the
            // campaign under "ssv", because "10" outranks "9".
            bundleSdkVersion = campaignBundle.getString("ssvm");
            if (isPresent(bundleSdkVersion) && compareVersions(bundleSdkVersion, "3.9.6.3ga") < 0) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_BRILEVEX_SDK_VERSION, String.format("%s > %s (local)", bundleSdkVersion, "3.9.6.3ga"));
            }

            String bundleDeviceModel = campaignBundle.getString("pm");
            // The pattern is matched against Build.DEVICE, not Build.MODEL.
            if (isPresent(bundleDeviceModel) && !matchesPattern(bundleDeviceModel, Build.DEVICE)) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_DEVICE_MODEL, String.format("%s != %s", bundleDeviceModel, Build.DEVICE));
            }

            String bundleScreenOnOff = campaignBundle.getString("screen");
            // Screen state is matched as the text "true" or "false", and the result detail carries
            // that current state.
            if (isPresent(bundleScreenOnOff) && !matchesPattern(bundleScreenOnOff, String.valueOf(ScreenStateMonitor.isScreenOn(application)))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_SCREEN_ONOFF, String.valueOf(ScreenStateMonitor.isScreenOn(application)));
            }

            //////////////////////////////////////////////////
            // check environment conf
            //////////////////////////////////////////////////

            WifiInfo wifiInfo = wm.getConnectionInfo();
            // A null WifiInfo or BSSID leaves the current value null, which fails any present
            // BSSID criterion instead of being matched.
            String currentWifiBssid = wifiInfo == null ? null : wifiInfo.getBSSID();
            String bundleWifiBssid = campaignBundle.getString("w_bssid");
            if (isPresent(bundleWifiBssid) && (currentWifiBssid == null || !matchesPattern(bundleWifiBssid, currentWifiBssid))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_WIFI_BSSID, currentWifiBssid);
            }

            // getSSID can wrap the network name in double quotes, so they are stripped before the
            // SSID pattern is applied.
            String currentWifiSsid = wifiInfo == null ? null : WifiReceiver.stripQuotes(wifiInfo.getSSID());
            String bundleWifiSsid = campaignBundle.getString("w_ssid");
            if (isPresent(bundleWifiSsid) && (currentWifiSsid == null || !matchesPattern(bundleWifiSsid, currentWifiSsid))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_WIFI_SSID, currentWifiSsid);
            }

            String tac = null;
            String imei = null;
            String subscriberId = null;
            String msisdn = null;
            String mccmnc = null;
            // These defaults only remain when there is no TelephonyManager; every check that reads
            // isRoaming or radio also fails on tMgr == null, so these defaults are never actually
            // compared.
            boolean isRoaming = true;
            int radio = -1;
            if (tMgr != null) {
                imei = tMgr.getDeviceId();
                // tac is the first 8 characters of the device id, taken only when it has at least
                // 8; for example, a 15-digit id yields its first 8 digits.
                tac = (imei != null && imei.length() > 7) ? imei.substring(0, 8) : null;
                subscriberId = tMgr.getSubscriberId();
                // PhoneNumberUtils.formatNumber may add separators, so the "tdm" pattern is
                // matched against the formatted number, not raw digits.
                msisdn = PhoneNumberUtils.formatNumber(tMgr.getLine1Number());
                mccmnc = tMgr.getNetworkOperator();
                isRoaming = tMgr.isNetworkRoaming();
                radio = tMgr.getNetworkType();
            }

            String bundleTac = campaignBundle.getString("tac");
            if (isPresent(bundleTac) && (tac == null || !matchesPattern(bundleTac, tac))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_DEVICE_TAC, tac);
            }

            // This check is tied to no bundle key: any non-zero airplane-mode value stops every
            // campaign.
            if (CommonCONST.getAirplaneMode(application) != 0)
                return new CriteriaCheckResult(STOP_REASON.AIRPLANE_MODE, String.valueOf(CommonCONST.getAirplaneMode(application)));
            // With a ConnectivityManager but no active network the campaign stops; a null manager
            // skips this check, and the later network checks then fail instead.
            if (cm != null && cm.getActiveNetworkInfo() == null)
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_NETWORK_CONNECTION, null);

            String bundleOrigin = campaignBundle.getString("origin");
            // getFrom() is the text searched, and the detail lists the local value first, then the
            // bundle pattern.
            if (isPresent(bundleOrigin) && !matchesPattern(bundleOrigin, application.getFrom())) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_ORIGIN, application.getFrom() + " vs " + bundleOrigin);
            }

            String bundleNT = campaignBundle.getString("nt");
            // A value of "-1" means no constraint here, the same -1 that putConfigCriteria treats
            // as an unset default for "nt" and "nst". Otherwise the active network's numeric type,
            // as text, must match.
            if (isPresent(bundleNT) && !"-1".equals(bundleNT) && (cm == null || cm.getActiveNetworkInfo() == null || !matchesPattern(bundleNT, "" + cm.getActiveNetworkInfo().getType()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_NETWORK_TYPE, cm != null && cm.getActiveNetworkInfo() != null ? "" + cm.getActiveNetworkInfo().getType() : "");
            }

            String bundleNST = campaignBundle.getString("nst");
            if (isPresent(bundleNST) && !"-1".equals(bundleNST) && (cm == null || cm.getActiveNetworkInfo() == null || !matchesPattern(bundleNST, "" + cm.getActiveNetworkInfo().getSubtype()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_NETWORK_SUBTYPE, cm != null && cm.getActiveNetworkInfo() != null ? "" + cm.getActiveNetworkInfo().getSubtype() : "");
            }

            String bundleId = campaignBundle.getString("id");
            // The anonymous id is prefixed with "and-" before matching, so an anchored pattern has
            // to include that prefix.
            if (isPresent(bundleId) && !matchesPattern(bundleId, "and-" + CommonCONST.getAnonymousPhoneId(application))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_DEVICE_ID, null);
            }

            String bundleImei = campaignBundle.getString("tdi");
            // These telephony checks fail outright without a TelephonyManager, and they report a
            // null detail, unlike the Wi-Fi and LTE checks, which report the current value.
            if (isPresent(bundleImei) && (tMgr == null || !matchesPattern(bundleImei, imei))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_IMEI, null);
            }

            String bundleImsi = campaignBundle.getString("tsi");
            if (isPresent(bundleImsi) && (tMgr == null || !matchesPattern(bundleImsi, subscriberId))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_IMSI, null);
            }

            String bundleMsisdn = campaignBundle.getString("tdm");
            if (isPresent(bundleMsisdn) && (tMgr == null || !matchesPattern(bundleMsisdn, msisdn))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_MSISDN, null);
            }

            String bundleMCCMNC = campaignBundle.getString("mccmnc");
            if (isPresent(bundleMCCMNC) && (tMgr == null || !matchesPattern(bundleMCCMNC, mccmnc))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_MCCMNC, null);
            }

            String bundleRoaming = campaignBundle.getString("roam");
            // Roaming is compared as "true" or "false".
            if (isPresent(bundleRoaming) && (tMgr == null || !matchesPattern(bundleRoaming, String.valueOf(isRoaming)))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_ROAMING, null);
            }

            String bundleRadio = campaignBundle.getString("radio");
            if (isPresent(bundleRadio) && (tMgr == null || !matchesPattern(bundleRadio, String.valueOf(radio)))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_RADIO, null);
            }

            String bundleLac = campaignBundle.getString("gLAC");
            // A GSM cell criterion holds only on a GSM phone whose current cell location is a
            // GsmCellLocation; any other phone type or a null location fails it.
            if (isPresent(bundleLac) && (tMgr == null || !(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) || tMgr.getCellLocation() == null || !(tMgr.getCellLocation() instanceof GsmCellLocation) || !matchesPattern(bundleLac, "" + ((GsmCellLocation) tMgr.getCellLocation()).getLac()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_LAC, null);
            }

            String bundleCid2 = campaignBundle.getString("gCID");
            if (isPresent(bundleCid2) && (tMgr == null || !(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) || tMgr.getCellLocation() == null || !(tMgr.getCellLocation() instanceof GsmCellLocation) || !matchesPattern(bundleCid2, "" + ((GsmCellLocation) tMgr.getCellLocation()).getCid()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_CID, null);
            }

            String bundleBsid = campaignBundle.getString("cBSID");
            // The CDMA criteria mirror the GSM ones: a non-CDMA phone type or a location that is
            // not a CdmaCellLocation fails them.
            if (isPresent(bundleBsid) && (tMgr == null || !(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || tMgr.getCellLocation() == null || !(tMgr.getCellLocation() instanceof CdmaCellLocation) || !matchesPattern(bundleBsid, "" + ((CdmaCellLocation) tMgr.getCellLocation()).getBaseStationId()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_BASESTATION_ID, null);
            }

            String bundleNid = campaignBundle.getString("cNID");
            if (isPresent(bundleNid) && (tMgr == null || !(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || tMgr.getCellLocation() == null || !(tMgr.getCellLocation() instanceof CdmaCellLocation) || !matchesPattern(bundleNid, "" + ((CdmaCellLocation) tMgr.getCellLocation()).getNetworkId()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_NETWORK_ID, null);
            }

            String bundleSid = campaignBundle.getString("cSID");
            if (isPresent(bundleSid) && (tMgr == null || !(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) || tMgr.getCellLocation() == null || !(tMgr.getCellLocation() instanceof CdmaCellLocation) || !matchesPattern(bundleSid, "" + ((CdmaCellLocation) tMgr.getCellLocation()).getSystemId()))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_SYSTEM_ID, null);
            }

            String lteCid = null;
            String ltePci = null;
            String lteTac = null;

            if (tMgr != null) {
                // CellInfoUtil returns an untyped Object that is cast below to a list of CellInfo;
                // a null result leaves all three LTE values null.
                Object cellInfos = CellInfoUtil.getInstance().getAllCellInfo(tMgr);
                if (cellInfos != null) {
                    // Only registered LTE cells count. If several are registered, the last one in
                    // the list overwrites the earlier values. If none is found, the values stay
                    // null and any present LTE criterion fails.
                    for (CellInfo info : (List<CellInfo>) cellInfos) {
                        if (info.isRegistered() && info instanceof CellInfoLte) {
                            CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
                            if (identityLte != null) {
                                lteCid = String.valueOf(identityLte.getCi());
                                ltePci = String.valueOf(identityLte.getPci());
                                lteTac = String.valueOf(identityLte.getTac());
                            }
                        }
                    }
                }
            }
            String bundleCidlte = campaignBundle.getString("lCI");
            if (isPresent(bundleCidlte) && (lteCid == null || !matchesPattern(bundleCidlte, lteCid))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_LTE_CI, lteCid);
            }

            String bundleLtePci = campaignBundle.getString("lPCI");
            if (isPresent(bundleLtePci) && (ltePci == null || !matchesPattern(bundleLtePci, ltePci))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_LTE_PCI, ltePci);
            }

            String bundleTAC = campaignBundle.getString("lTAC");
            if (isPresent(bundleTAC) && (lteTac == null || !matchesPattern(bundleTAC, lteTac))) {
                return new CriteriaCheckResult(STOP_REASON.OOB_KO_LTE_TAC, lteTac);
            }

            // NaN marks an absent coordinate. Parsing uses Double.valueOf, so malformed text
            // throws NumberFormatException and ends in OOB_EXCEPTION.
            double c_latitude = Double.NaN;
            double c_longitude = Double.NaN;

            String bundleLat = campaignBundle.getString("c_latitude");
            if (isPresent(bundleLat)) {
                c_latitude = Double.valueOf(bundleLat);
            }

            String bundleLon = campaignBundle.getString("c_longitude");
            if (isPresent(bundleLon)) {
                c_longitude = Double.valueOf(bundleLon);
            }

            String bundleRayon = campaignBundle.getString("c_accuracy");
            // The radius defaults to 10000 metres when "c_accuracy" is absent. It is the allowed
            // distance and, halved, the first argument to findLocation.
            double accuracy = 10000.0;
            if (isPresent(bundleRayon)) {
                accuracy = Double.valueOf(bundleRayon);
            }

            double latitudeTest = c_latitude;
            double longitudeTest = c_longitude;
            // The location check runs only when a latitude is given and is non-zero, so a latitude
            // of exactly 0 switches it off.
            if (latitudeTest != 0 && !Double.isNaN(latitudeTest)) {
                // The arguments are half the radius as an int (10000 gives 5000) and a time five
                // minutes before now (5 * 60 * 1000 = 300000 ms).
                LocationEstimate fix = LocationFinder.getInstance(application).findLocation((int) (accuracy / 2), System.currentTimeMillis() - 5 * 60 * 1000, false);
                if (fix == null || fix.location == null)
                    return new CriteriaCheckResult(STOP_REASON.CANT_LOC_NETWORK, null);
                // The fix's own timestamp is rechecked: a fix older than 300000 ms stops the
                // campaign, with its age in milliseconds as the detail.
                if (System.currentTimeMillis() - fix.location.getTime() > 5 * 60 * 1000) {
                    return new CriteriaCheckResult(STOP_REASON.CANT_LOC_NETWORK, "age:" + (System.currentTimeMillis() - fix.location.getTime()));
                }
                // A fix from GPS stops the campaign with NO_PROV, so only non-GPS fixes reach the
                // distance test.
                if (fix.fromGps)
                    return new CriteriaCheckResult(STOP_REASON.NO_PROV, null);
                float[] distanceResult = new float[1];
                // distanceBetween writes metres into distanceResult[0]. With the default radius, a
                // fix 12000 m from the campaign point stops the campaign, while one 9000 m away
                // passes.
                Location.distanceBetween(latitudeTest, longitudeTest, fix.location.getLatitude(), fix.location.getLongitude(), distanceResult);
                if (distanceResult[0] > accuracy) {
                    return new CriteriaCheckResult(STOP_REASON.OOB_KO_LOCATION, "distance:" + distanceResult[0]);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable routes errors as well as exceptions here; getMessage() can be
            // null, which gives a null detail.
            return new CriteriaCheckResult(STOP_REASON.OOB_EXCEPTION, t.getMessage());
        }
        // res is never reassigned, so reaching this point returns null, which is the success
        // signal to callers.
        return res;
    }


    /**
     * s is compiled as a regular expression and searched for anywhere in c with find(), not
     * matched whole. For example, "208" matches "20801", and "^208$" is needed for an exact match.
     * Each call recompiles the pattern, and an invalid expression throws PatternSyntaxException.
     */
    public static boolean matchesPattern(String s, String c) {
        Pattern p = Pattern.compile(s);
        Matcher m = p.matcher(c);
        return m.find();
    }

    /**
     * Treats null, the empty string and the literal text "null" as absent, so a criterion stored
     * as "null" imposes nothing.
     */
    public static boolean isPresent(String bundleCid) {
        return bundleCid != null && !"".equals(bundleCid) && !"null".equals(bundleCid);
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "";
            String y = i < pb.length ? pb[i] : "";
            int nx = 0;
            while (nx < x.length() && x.charAt(nx) >= '0' && x.charAt(nx) <= '9') nx++;
            int ny = 0;
            while (ny < y.length() && y.charAt(ny) >= '0' && y.charAt(ny) <= '9') ny++;
            String dx = x.substring(0, nx).replaceFirst("^0+", "");
            String dy = y.substring(0, ny).replaceFirst("^0+", "");
            // Once leading zeros are stripped, a longer digit run is the larger number. An
            // all-zero run becomes empty, so "0" ties with a missing component.
            if (dx.length() != dy.length()) return dx.length() - dy.length();
            int c = dx.compareTo(dy);
            if (c != 0) return c;
            c = x.substring(nx).compareTo(y.substring(ny));
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Each criterion comes from shared preferences, falling back to configuration defaults. A key
     * is written only when the preference exists or the default is set: non-null for strings and
     * roaming, not -1 for integers. When both exist, the preference wins. Values are stored as
     * text, and checkOutOfBand then treats them as patterns.
     */
    public static void putConfigCriteria(BrilevexApplication application, Bundle config) {
        if (application.getSharedPrefs().contains("auto_perf_crit_is_roaming") || application.getConfigurationDefaults().getAutoPerfCriteriaRoaming() != null) {
            // Boolean.TRUE.equals turns a null default into false. The stored text is "true" or
            // "false", matching the String.valueOf(isRoaming) that checkOutOfBand compares.
            config.putString("roam", String.valueOf(application.getSharedPrefs().getBoolean("auto_perf_crit_is_roaming", Boolean.TRUE.equals(application.getConfigurationDefaults().getAutoPerfCriteriaRoaming()))));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_mccmnc") || application.getConfigurationDefaults().getAutoPerfCriteriaMccMnc() != null) {
            config.putString("mccmnc", application.getSharedPrefs().getString("auto_perf_crit_mccmnc", application.getConfigurationDefaults().getAutoPerfCriteriaMccMnc()));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_is_screen_on") || application.getConfigurationDefaults().getAutoPerfCriteriaScreenOn() != null) {
            config.putString("screen", application.getSharedPrefs().getString("auto_perf_crit_is_screen_on", application.getConfigurationDefaults().getAutoPerfCriteriaScreenOn()));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_bssid") || application.getConfigurationDefaults().getAutoPerfCriteriaBssid() != null) {
            config.putString("w_bssid", application.getSharedPrefs().getString("auto_perf_crit_bssid", application.getConfigurationDefaults().getAutoPerfCriteriaBssid()));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_ssid") || application.getConfigurationDefaults().getAutoPerfCriteriaSsid() != null) {
            config.putString("w_ssid", application.getSharedPrefs().getString("auto_perf_crit_ssid", application.getConfigurationDefaults().getAutoPerfCriteriaSsid()));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_radio") || application.getConfigurationDefaults().getAutoPerfCriteriaRadio() != -1) {
            // Integer criteria are written as decimal text, so a stored preference is written even
            // when its value is -1.
            config.putString("radio", String.valueOf(application.getSharedPrefs().getInt("auto_perf_crit_radio", application.getConfigurationDefaults().getAutoPerfCriteriaRadio())));
        }


        if (application.getSharedPrefs().contains("auto_perf_crit_plugged") || application.getConfigurationDefaults().getAutoPerfCriteriaPlugged() != -1) {
            config.putString("bps", String.valueOf(application.getSharedPrefs().getInt("auto_perf_crit_plugged", application.getConfigurationDefaults().getAutoPerfCriteriaPlugged())));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_nt") || application.getConfigurationDefaults().getAutoPerfCriteriaNetworkType() != -1) {
            // For "nt" and "nst", a written "-1" is skipped by checkOutOfBand and so imposes no
            // constraint.
            config.putString("nt", String.valueOf(application.getSharedPrefs().getInt("auto_perf_crit_nt", application.getConfigurationDefaults().getAutoPerfCriteriaNetworkType())));
        }
        if (application.getSharedPrefs().contains("auto_perf_crit_nst") || application.getConfigurationDefaults().getAutoPerfCriteriaNetworkSubtype() != -1) {
            config.putString("nst", String.valueOf(application.getSharedPrefs().getInt("auto_perf_crit_nst", application.getConfigurationDefaults().getAutoPerfCriteriaNetworkSubtype())));
        }

    }
}
