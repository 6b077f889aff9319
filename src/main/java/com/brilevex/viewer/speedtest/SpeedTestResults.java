/*
 * Holds one speed test outcome: network name and type, average download and upload in Mbps,
 * average ping in ms, coordinates, location and device names, on top of an ActivityItem that
 * carries the timestamp. The fragment creates it when a test starts, fills in the network fields,
 * merges SDK summaries into it, and later adds coordinates and a geocoded name. After the
 * superclass data, fields are written to a Parcel and read back in the same order, so the two
 * lists must change together. A failed test is stored as -1.
 */
package com.brilevex.viewer.speedtest;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.brilevex.sdk.DownloadTestSummary;
import com.brilevex.sdk.PerformanceTestSummary;
import com.brilevex.sdk.PingTestSummary;
import com.brilevex.sdk.UploadTestSummary;
import com.brilevex.viewer.R;
import com.brilevex.viewer.activity.ActivityItem;
import com.brilevex.viewer.util.DisplayUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpeedTestResults extends ActivityItem {

    /**
     * Used by Parcel readers, including the fragment's saved state, to rebuild an instance through
     * the private constructor.
     */
    public static final Parcelable.Creator<SpeedTestResults> CREATOR = new Parcelable.Creator<SpeedTestResults>() {
        @Override
        public final SpeedTestResults createFromParcel(Parcel source) {
            return new SpeedTestResults(source);
        }

        @Override
        public final SpeedTestResults[] newArray(int size) {
            return new SpeedTestResults[size];
        }
    };

    private String networkName;
    private String locationName;
    private NetworkType networkType;
    /**
     * Stored as float; the setters narrow the double coordinates from scans.
     */
    private float latitude;
    private float longitude;
    /**
     * 0 until summaries are merged, -1 when that test stopped with an error.
     */
    private float downloadSpeed;
    private float uploadSpeed;
    private int pingMs;
    private String deviceName;

    /**
     * Used when a test starts: the timestamp is the current time and all measurements start at
     * zero.
     */
    SpeedTestResults() {
        super(System.currentTimeMillis());
        this.downloadSpeed = 0f;
        this.uploadSpeed = 0f;
        this.pingMs = 0;
    }

    /**
     * Full constructor
     */
    public SpeedTestResults(long id, String networkName, NetworkType networkType, float downloadSpeed, float uploadSpeed, int pingMs, float latitude, float longitude,
        String locationName, long timestamp, String deviceName) {
        super(id, timestamp);

        this.networkName = networkName;
        this.networkType = networkType;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.pingMs = pingMs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
        this.deviceName = deviceName;
    }

    public final void setNetworkName(String value) {
        networkName = value;
    }

    public final void setNetworkType(NetworkType value) {
        networkType = value;
    }

    /**
     * Takes each summary's average by type; a later summary of the same type overwrites an earlier
     * one, and types with no summary keep their previous value.
     */
    public final void updateFromSummaries(List<PerformanceTestSummary> summaries) {
        for (PerformanceTestSummary summary : summaries) {
            if (summary instanceof DownloadTestSummary) {
                if (summary.getStopReason() == PerformanceTestSummary.StopReason.TEST_ERROR)
                    downloadSpeed = -1f;
                else
                    downloadSpeed = ((DownloadTestSummary)summary).getAverageDownloadSpeedMbps();
            }
            else if (summary instanceof UploadTestSummary) {
                if (summary.getStopReason() == PerformanceTestSummary.StopReason.TEST_ERROR)
                    uploadSpeed = -1f;
                else
                    uploadSpeed = ((UploadTestSummary)summary).getAverageUploadSpeedMbps();
            }
            else if (summary instanceof PingTestSummary) {
                if (summary.getStopReason() == PerformanceTestSummary.StopReason.TEST_ERROR)
                    pingMs = -1;
                else
                    pingMs = ((PingTestSummary)summary).getAveragePingTimeMs();
            }
        }
    }

    /**
     * Narrowing to float keeps about seven significant digits, enough for a coordinate such as
     * 48.85661 but not for every decimal of a double.
     */
    public final void setLatitude(double value) {
        this.latitude = (float)value;
    }

    public final void setLongitude(double value) {
        this.longitude = (float)value;
    }

    public final void setLocationName(String value) { this.locationName = value; }

    public final void setDeviceName(String value) { this.deviceName = value; }

    public final String getNetworkName() {
        return networkName;
    }

    public final NetworkType getNetworkType() {
        return networkType;
    }

    public final float getDownloadSpeed() {
        return downloadSpeed;
    }

    public final float getUploadSpeed() {
        return uploadSpeed;
    }

    public final int getPingMs() {
        return pingMs;
    }

    public final float getLatitude() {
        return latitude;
    }

    public final float getLongitude() {
        return longitude;
    }

    /**
     * Builds a LatLng from the stored floats and defers validity to DisplayUtils.
     */
    final boolean isLocationMissing() {
        return !DisplayUtils.isValidLocation(new LatLng(latitude, longitude));
    }

    public final Location getLocation() {
        Location location = new Location("speed_test_results");

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    final boolean hasLocationName() {
        return locationName != null && !locationName.isEmpty();
    }

    /**
     * Never null: an unset name comes back as an empty string.
     */
    public final String getLocationName() {
        return (locationName == null) ? "" :  locationName;
    }

    /**
     * With a null context the raw field comes back, possibly null or empty; with a context an
     * unnamed location becomes the localized unknown-location string.
     */
    public final String getLocationNameOrUnknown(Context context) {
        if (hasLocationName() || context == null) {
            return locationName;
        } else {
            return context.getString(R.string.geocoder_unknown_location);
        }
    }

    public final String getDeviceName() { return deviceName; }

    @Override
    public final String getDescription(Context context) {
        return describeNetwork(context);
    }

    public final String describeNetwork(Context context) {
        return DialDrawing.describe(context, networkName, networkType);
    }

    /**
     * Same fallback as getLocationNameOrUnknown, but always needs a context and never returns an
     * empty name.
     */
    public final String getLocationLabel(Context context) {
        if (locationName == null || locationName.isEmpty())
            return context.getResources().getString(R.string.geocoder_unknown_location);
        else
            return locationName;
    }

    /**
     * Short date and short time in the default locale, joined by a comma, with " on " and the
     * device name appended only when that name is non-empty.
     */
    public final String getFormattedDate() {
        Locale locale = Locale.getDefault();
        DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        DateFormat shortTime = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        Date date = new Date(getTimestamp());
        String info = shortDate.format(date) + ", " + shortTime.format(date);

        if (deviceName != null && !deviceName.isEmpty())
            info = info + " on " + deviceName;

        return info;
    }

    @Override
    public String toString() {
        return "Speed test on " + networkName + " (" + networkType + ") -> " + downloadSpeed + ", " + uploadSpeed + ", " + pingMs + ". Taken on " +
            locationName + " (" + latitude + ", " + longitude + "). Device: " + deviceName;
    }

    /**
     * Write order must match the private Parcel constructor below field by field, after the
     * superclass data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(networkName);
        dest.writeParcelable(networkType, flags);
        dest.writeFloat(downloadSpeed);
        dest.writeFloat(uploadSpeed);
        dest.writeInt(pingMs);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(locationName);
        dest.writeString(deviceName);
    }

    private SpeedTestResults(Parcel in) {
        super(in);
        this.networkName = in.readString();
        this.networkType = in.readParcelable(NetworkType.class.getClassLoader());
        this.downloadSpeed = in.readFloat();
        this.uploadSpeed = in.readFloat();
        this.pingMs = in.readInt();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
        this.locationName = in.readString();
        this.deviceName = in.readString();
    }
}
