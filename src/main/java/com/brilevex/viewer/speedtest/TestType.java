package com.brilevex.viewer.speedtest;

import android.content.Context;

import com.brilevex.viewer.R;

/**
 * The three measurements of a speed test, with the title and unit the dial shows for each.
 */
public enum TestType {
    DOWNLOAD(R.string.speed_test_title_download, R.string.speed_test_unit_mbps),
    UPLOAD(R.string.speed_test_title_upload, R.string.speed_test_unit_mbps),
    PING(R.string.speed_test_title_ping, R.string.speed_test_unit_ms);

    private final int titleRes;
    private final int unitRes;

    TestType(int titleRes, int unitRes) {
        this.titleRes = titleRes;
        this.unitRes = unitRes;
    }

    public String getTitle(Context context) {
        return context.getString(titleRes);
    }

    public String getUnit(Context context) {
        return context.getString(unitRes);
    }
}
