/*
 * Holds one snapshot of LTE signal readings as untyped values, built either from reflected
 * readings or from a Parcel so it can be passed between components. writeToParcel and the Parcel
 * constructor move the same seventeen values in one fixed order, and CREATOR connects that
 * constructor to the Parcelable mechanism. getBestSignal picks one reading by a fixed priority.
 * addExtras copies the readings into an Intent as string extras, and every key ends with a suffix
 * the caller chooses.
 */
package com.brilevex.coverage.scan.lte;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;

import java.util.Arrays;

public class LteSignalInformation implements Parcelable
{
    /**
     * When built by LteSignalReader this is a tab-separated name=value dump of the SignalStrength
     * fields, or null if no SignalStrength object was given.
     */
    public String signalString;
    /**
     * The readings are typed Object because they come from reflection, and each may be null when
     * the getter or field is missing on the device.
     */
    public Object rssnr;

    public Object dbm;

    public Object asu;
    public Object bars;
    public Object rsrp;
    public Object rsrq;
    public Object rssi2;
    public Object snr;
    public Object cqi;
    /**
     * In readings built by LteSignalReader, this holds the result of getLteSignalStrength, while
     * rssi2 holds getLteRssi.
     */
    public Object rssi;
    public Object oratType;
    /**
     * The hl* values come from the optional htctelephony service. LteSignalReader fills hlSi with
     * the sector id, hlLec with the last error code, hlRsrp with that service's RSRP, hlFlags with
     * the band info and hlTrInfo with the Tx/Rx info.
     */
    public Object hlRsrp;
    public Object hlFlags;
    public Object hlLec;
    public Object hlSi;
    public Object hlTrInfo;

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parcel values are positional, so this order must stay identical to the reads in the
        // Parcel constructor. A new field must be added at the same position in both places.
        dest.writeValue(dbm);
        dest.writeValue(asu);
        dest.writeValue(bars);
        dest.writeValue(rsrp);
        dest.writeValue(rsrq);
        dest.writeValue(rssi2);
        dest.writeValue(snr);
        dest.writeValue(cqi);
        dest.writeValue(rssi);
        dest.writeValue(oratType);
        dest.writeValue(rssnr);
        // signalString is written with writeString, not writeValue, so the constructor must read
        // it with readString at exactly this position.
        dest.writeString(signalString);

        dest.writeValue(hlRsrp);
        dest.writeValue(hlFlags);
        dest.writeValue(hlLec);
        dest.writeValue(hlSi);
        dest.writeValue(hlTrInfo);

    }
    
    
    /**
     * Android looks up this static field by name when unparcelling, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Parcelable.Creator<LteSignalInformation> CREATOR
    = new Parcelable.Creator<LteSignalInformation>() {
        public LteSignalInformation createFromParcel(Parcel in) {
            return new LteSignalInformation(in);
        }
    
        public LteSignalInformation[] newArray(int size) {
            return new LteSignalInformation[size];
        }
    };
    /**
     * Reads each value back in exactly the order writeToParcel wrote it. Any mismatch shifts every
     * later value into the wrong field.
     */
    public LteSignalInformation(Parcel in)
    {
        dbm = in.readValue(Object.class.getClassLoader());
        asu = in.readValue(Object.class.getClassLoader());
        bars = in.readValue(Object.class.getClassLoader());
        rsrp = in.readValue(Object.class.getClassLoader());
        rsrq = in.readValue(Object.class.getClassLoader());
        rssi2 = in.readValue(Object.class.getClassLoader());
        snr = in.readValue(Object.class.getClassLoader());
        cqi = in.readValue(Object.class.getClassLoader());
        rssi = in.readValue(Object.class.getClassLoader());
        oratType = in.readValue(Object.class.getClassLoader());
        rssnr = in.readValue(Object.class.getClassLoader());
        signalString = in.readString();
        
        hlRsrp=in.readValue(Object.class.getClassLoader());
        hlFlags=in.readValue(Object.class.getClassLoader());
        hlLec=in.readValue(Object.class.getClassLoader());
        hlSi=in.readValue(Object.class.getClassLoader());
        hlTrInfo=in.readValue(Object.class.getClassLoader());
    }

    /**
     * The parameter order differs from the field order. The last five arguments go to hlSi, hlLec,
     * hlRsrp, hlFlags and hlTrInfo in that order, and callers must match it.
     */
    public LteSignalInformation(Object rsrp, Object rsrq, Object rssi2, Object snr, Object cqi, Object rssi, Object oratType,
                Object dbm, Object asu, Object bars, Object rssnr, String signalString, Object hlSi,Object hlLec,Object hlRsrp, Object hlFlags,Object hlTrInfo)
    {
        this.signalString = signalString;
        this.rssnr = rssnr;
        this.dbm = dbm;
        this.asu = asu;
        this.bars = bars;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.rssi2 = rssi2;
        this.snr = snr;
        this.cqi = cqi;
        this.rssi = rssi;
        this.oratType = oratType;

        this.hlRsrp=hlRsrp;
        this.hlFlags=hlFlags;
        this.hlLec=hlLec;
        this.hlSi=hlSi;
        this.hlTrInfo=hlTrInfo;
    }

    /**
     * Returns the first non-null value among dbm, rsrp, rssi2 and rsrq, in that priority. For
     * example, with dbm null and rsrp -95 it returns -95 even if rsrq is set. It returns null only
     * when all four are null; snr, cqi and the hl* values are never considered.
     */
    public Object getBestSignal()
    {
        if (dbm != null)
        {
            return dbm;
        }
        else if (rsrp != null)
        {
            return rsrp;
        }
        else if (rssi2 != null)
        {
            return rssi2;
        }
        else if (rsrq != null)
        {
            return rsrq;
        }
        else
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "Snooping in, heh ?";
    }

    /**
     * Each key is a fixed prefix plus ext; for example, ext "_2" gives "ldbm_2". String.valueOf
     * turns a null value into the text "null", so those keys are still handed to putOptionalExtra.
     */
    public void addExtras(BrilevexApplication context, Intent intent, String ext)
    {
        NetworkMessagingService.putOptionalExtra(context, intent, "ldbm" + ext, String.valueOf(dbm));
        NetworkMessagingService.putOptionalExtra(context, intent, "lasu" + ext, String.valueOf(asu));
        NetworkMessagingService.putOptionalExtra(context, intent, "cBars" + ext, String.valueOf(bars));
        NetworkMessagingService.putOptionalExtra(context, intent, "lcqi" + ext, String.valueOf(cqi));
        NetworkMessagingService.putOptionalExtra(context, intent, "lrsrp" + ext, String.valueOf(rsrp));
        NetworkMessagingService.putOptionalExtra(context, intent, "lrssnr" + ext, String.valueOf(rssnr));
        NetworkMessagingService.putOptionalExtra(context, intent, "ls" + ext, String.valueOf(signalString));
        NetworkMessagingService.putOptionalExtra(context, intent, "lrsrq" + ext, String.valueOf(rsrq));
        NetworkMessagingService.putOptionalExtra(context, intent, "lrssi2" + ext, String.valueOf(rssi2));
        NetworkMessagingService.putOptionalExtra(context, intent, "lsnr" + ext, String.valueOf(snr));
        NetworkMessagingService.putOptionalExtra(context, intent, "lorat" + ext, String.valueOf(oratType));
        NetworkMessagingService.putOptionalExtra(context, intent, "lrssi" + ext, String.valueOf(rssi));

        NetworkMessagingService.putOptionalExtra(context, intent, "Hlrsrp" + ext, String.valueOf(hlRsrp));
        // hlFlags is added only when it is an int[]. Any other type throws ClassCastException on
        // the cast, which is swallowed, so the key is left out.
        if (hlFlags!=null)
        {
            try
            {
                String s=Arrays.toString((int[])hlFlags);
                NetworkMessagingService.putOptionalExtra(context, intent, "Hlf" + ext, s);
            }
            catch (Throwable e)
            {
            }
        }
        
        NetworkMessagingService.putOptionalExtra(context, intent, "Hllec" + ext, String.valueOf(hlLec));
        NetworkMessagingService.putOptionalExtra(context, intent, "Hlsi" + ext, String.valueOf(hlSi));
        
        // The cast accepts any array of references but not primitive arrays or non-arrays. Those
        // fail the cast, and the key is skipped.
        if (hlTrInfo!=null)
        {
            try
            {
                String s=Arrays.toString((Object[])hlTrInfo);
                NetworkMessagingService.putOptionalExtra(context, intent, "Hltrinf" + ext, String.valueOf(s));
            }
            catch (Throwable e)
            {
            	//Cannot extract values
            }
        }

        
        
    }
}
