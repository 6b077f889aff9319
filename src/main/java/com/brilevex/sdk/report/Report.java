package com.brilevex.sdk.report;

import com.google.gson.annotations.SerializedName;
import com.brilevex.sdk.ScanResults;

/**
 * A user's report about the network: a rating, the scan it belongs to and, for problem reports,
 * the details the user gave. It is stored and uploaded as JSON.
 */
public class Report {

    @SerializedName("rating")
    public final int rating;
    @SerializedName("reportTime")
    public final long time;
    @SerializedName("scan")
    public final ScanResults scan;
    @SerializedName("details")
    public final ReportDetails details;
    @SerializedName("deviceManufacturer")
    public String deviceManufacturer;
    @SerializedName("deviceModel")
    public String deviceModel;

    public Report(int rating, ScanResults scan, ReportDetails details) {
        this.rating = rating;
        this.time = System.currentTimeMillis();
        this.scan = scan;
        this.details = details;
    }

    public static class ReportDetails {
        public String locationType;
        public String address;
        public boolean firstIssue;
        public boolean secondIssue;
        public boolean thirdIssue;
        public boolean fourthIssue;
        public boolean fifthIssue;
        public String description;
        public String phone;
    }
}
