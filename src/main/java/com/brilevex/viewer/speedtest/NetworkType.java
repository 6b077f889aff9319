/*
 * Maps each connection kind to an integer code, an optional string-resource label and per-kind
 * speed threshold arrays for download and upload. fromCode turns a stored code back into a
 * constant, with OTHER as the fallback for any unmatched code, and getThresholds picks the
 * download or upload array for a test type. Parcels carry the ordinal rather than the code.
 */
package com.brilevex.viewer.speedtest;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilevex.viewer.R;

public enum NetworkType implements Parcelable
{
    WIFI(0, R.string.network_type_wifi),
    LTE(1, R.string.network_type_lte),
    CELL(2, R.string.network_type_cell),
    OTHER(-1, 0);


    /**
     * The code is the first index into thresholds; OTHER's -1 is out of range, so the getters
     * handle it before indexing.
     */
    private int code;
    private int labelRes;

    // Speed thresholds, indexed by network code, then download (0) or upload (1)
    private static final float thresholds[][][] = {
            {{ 0, 20, 50, 100 }, { 0, 5, 20, 50 }},
            {{ 0, 10, 30, 100 }, { 0, 3, 15, 40 }},
            {{ 0, 3, 6, 25 }, { 0, 1, 3, 10 }}
    };

    NetworkType(int code, int labelRes)
    {
        this.code = code;
        this.labelRes = labelRes;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel(Context context)
    {
        // OTHER has labelRes 0, so it yields an empty string without a resource lookup.
        if (labelRes == 0) return "";

        return context.getString(labelRes);
    }

    public static NetworkType fromCode(int code)
    {
        for (NetworkType networkType : NetworkType.values())
            if (networkType.code == code)
                return networkType;

        return OTHER;
    }

    public float[] getDownloadThresholds()
    {
        // A negative code (only OTHER) reuses the LTE row; for example, its download thresholds
        // are {0, 10, 30, 100}.
        if (code < 0)
            return thresholds[1][0];

        return thresholds[code][0];
    }

    public float[] getUploadThresholds()
    {
        if (code < 0)
            return thresholds[1][1];

        return thresholds[code][1];
    }

    public float[] getThresholds(TestType testType)
    {
        // Any test type other than DOWNLOAD or UPLOAD gets null, so callers must check the result.
        if (testType == TestType.DOWNLOAD)
            return getDownloadThresholds();
        else if (testType == TestType.UPLOAD)
            return getUploadThresholds();
        else return null;
    }

    //
    // Parcelable
    //

    public static final Creator<NetworkType> CREATOR = new Creator<NetworkType>()
    {
        @Override
        public NetworkType createFromParcel(Parcel in)
        {
            return NetworkType.values()[in.readInt()];
        }

        @Override
        public NetworkType[] newArray(int size)
        {
            return new NetworkType[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The ordinal written here is what createFromParcel indexes into values(), so the
        // constants' declaration order, not their codes, decides what a parcel decodes to.
        dest.writeInt(ordinal());
    }
}
