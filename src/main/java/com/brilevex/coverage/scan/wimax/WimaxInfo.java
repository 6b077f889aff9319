/*
 * Carries one WiMAX reading as untyped values that can be sent through a Parcel and copied into an
 * Intent. writeToParcel and the Parcel constructor move the fields in the same fixed order, and
 * CREATOR connects that constructor to Parcelable. addExtras turns each value into a string extra
 * whose key is a fixed prefix plus a caller-chosen suffix.
 */
package com.brilevex.coverage.scan.wimax;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;

public class WimaxInfo implements Parcelable
{
    public Object bsid;
    public Object frequency;
    public Object nap;
    public Object net;
    public Object nsp;
    public Object nspn;
    public Object rssi;
    public Object cinr;
    /**
     * txPower and extra are parcelled, but the 12-argument constructor does not set them and
     * addExtras does not copy them.
     */
    public Object txPower;
    public Object extra;
    /**
     * Names the reader that produced this info; the readers set it to "NullWimax" or "HtcWimax".
     */
    public String wimaxId;
    /**
     * In WimaxReader this holds the tab-separated field dump of the connection info.
     */
    public String wimaxS;
    public Object ls;
    /**
     * Set by the readers to "SIGNALMAP", sometimes followed by "_" and the network's detailed
     * state.
     */
    public Object sss;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parcel values are positional, so this order must match the reads in the Parcel
        // constructor exactly.
        dest.writeValue(bsid);
        dest.writeValue(frequency);
        dest.writeValue(ls);
        dest.writeValue(nap);
        dest.writeValue(net);
        dest.writeValue(nsp);
        dest.writeValue(nspn);
        dest.writeValue(rssi);
        dest.writeValue(sss);
        dest.writeValue(cinr);
        dest.writeValue(txPower);
        dest.writeValue(extra);
        // The two String fields go last and are written with writeString, so they must be read
        // with readString at the same positions.
        dest.writeString(wimaxId);
        dest.writeString(wimaxS);
    }

    public static final Parcelable.Creator<WimaxInfo> CREATOR = new Parcelable.Creator<WimaxInfo>() {
        public WimaxInfo createFromParcel(Parcel in) {
            return new WimaxInfo(in);
        }

        public WimaxInfo[] newArray(int size) {
            return new WimaxInfo[size];
        }
    };

    /**
     * Reads each value back in the order writeToParcel wrote it.
     */
    public WimaxInfo(Parcel in)
    {
        bsid = in.readValue(Object.class.getClassLoader());
        frequency = in.readValue(Object.class.getClassLoader());
        ls = in.readValue(Object.class.getClassLoader());
        nap = in.readValue(Object.class.getClassLoader());
        net = in.readValue(Object.class.getClassLoader());
        nsp = in.readValue(Object.class.getClassLoader());
        nspn = in.readValue(Object.class.getClassLoader());
        rssi = in.readValue(Object.class.getClassLoader());
        sss = in.readValue(Object.class.getClassLoader());
        cinr = in.readValue(Object.class.getClassLoader());

        txPower = in.readValue(Object.class.getClassLoader());
        extra = in.readValue(Object.class.getClassLoader());
        wimaxId = in.readString();
        wimaxS = in.readString();
    }

    /**
     * Leaves every field null.
     */
    public WimaxInfo()
    {

    }

    /**
     * Here cinr comes before sss, unlike the field and parcel order. txPower and extra are left
     * null.
     */
    public WimaxInfo(Object bsid, Object frequency, Object ls, Object nap, Object net, Object nsp, Object nspn, Object rssi,
                Object cinr, Object sss, String wimaxId, String wimaxS)
    {
        this.bsid = bsid;
        this.frequency = frequency;
        this.ls = ls;
        this.nap = nap;
        this.net = net;
        this.nsp = nsp;
        this.nspn = nspn;
        this.rssi = rssi;
        this.cinr = cinr;
        this.sss = sss;
        this.wimaxId = wimaxId;
        this.wimaxS = wimaxS;
    }

    @Override
    public String toString()
    {
        return "Snooping in, heh ?";
    }

    /**
     * Keys are a prefix plus ext, for example "wmrssi" + "_0". A null value is passed as the text
     * "null".
     */
    public void addExtras(BrilevexApplication context, Intent intent, String ext)
    {
        NetworkMessagingService.putOptionalExtra(context, intent, "wmbs" + ext, String.valueOf(bsid));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmf" + ext, String.valueOf(frequency));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmls" + ext, String.valueOf(ls));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmnap" + ext, String.valueOf(nap));

        NetworkMessagingService.putOptionalExtra(context, intent, "wmnet" + ext, String.valueOf(net));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmnsp" + ext, String.valueOf(nsp));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmnspn" + ext, String.valueOf(nspn));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmrssi" + ext, String.valueOf(rssi));

        NetworkMessagingService.putOptionalExtra(context, intent, "wmcinr" + ext, String.valueOf(cinr));

        NetworkMessagingService.putOptionalExtra(context, intent, "wmsss" + ext, String.valueOf(sss));
        NetworkMessagingService.putOptionalExtra(context, intent, "wmi" + ext, String.valueOf(wimaxId));
        NetworkMessagingService.putOptionalExtra(context, intent, "wms" + ext, String.valueOf(wimaxS));

    }

}
