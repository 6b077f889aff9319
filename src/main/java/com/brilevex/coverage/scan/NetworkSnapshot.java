/*
 * Captures one reading of the phone's cellular, Wi-Fi and connectivity state over a start and end
 * time, carries it between components as a Parcelable, and finally flattens it into Intent extras.
 * The package-private constructor fills the fields once. After that, the private Parcel
 * constructor and writeToParcel must read and write the same fields in the same order, under the
 * same SDK-level branches, or every later field shifts. Getters turn the stored platform objects
 * into numbers or strings, mostly through the shared TelephonyReflector. fillIntent calls those
 * getters to build keyed extras through NetworkMessagingService, branching on phone type and on
 * the LTE radio type.
 */
package com.brilevex.coverage.scan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PreciseCallState;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.TrafficStatsReader;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.SilenceDetector;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.usage.DataConnectionStateUtil;
import com.brilevex.usage.PreciseCallStateUtil;
import telsavan.cell.CellInfoUtil;
import telsavan.model2.InterfaceTraffic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances are built once and then only read. Apart from writes to the public fields, state
 * changes only through the cache that getPrimaryCell fills.
 */
@SuppressLint("NewApi")
public class NetworkSnapshot implements Parcelable {

    /**
     * Shared reader used by the neighbor, signal-strength, cell-location and data-registration
     * getters to pull values out of platform objects. The getters hand it whatever they hold
     * without checking for null first.
     */
    private static final TelephonyReflector cellFieldReader = TelephonyReflector.getInstance();
    // Written to the parcel in place of a null Integer or Boolean
    private static final Integer nullMarker = -1234;
    /**
     * Rebuilds a snapshot through the private Parcel constructor, so that constructor's read order
     * is the contract for everything writeToParcel emits.
     */
    public static final Parcelable.Creator<NetworkSnapshot> CREATOR = new Parcelable.Creator<NetworkSnapshot>() {
        @Override
        public NetworkSnapshot createFromParcel(Parcel parcel) {
            return new NetworkSnapshot(parcel);
        }

        @Override
        public NetworkSnapshot[] newArray(int size) {
            return new NetworkSnapshot[size];
        }
    };
    /**
     * Cache for getPrimaryCell. It is not written to the parcel, so a rebuilt snapshot recomputes
     * it from cellInfos on first use.
     */
    private CellInfo primaryCell;
    private ServiceState serviceState = null;
    public int calls = -1;
    private CellLocation cellLocation = null;
    /**
     * Set by the constructor from signalStrength through SignalStrengthReporter, not from the
     * constructor argument of the same name, and reported as the cS extra.
     */
    public String cellSignal = null;

    private Parcelable signalStrength = null;
    /**
     * Stays null if the constructor receives null, and getNeighborsInfo then returns null rather
     * than an empty string.
     */
    private List<NeighboringCellInfo> neighbors = new ArrayList<>();
    /**
     * Filled only from the constructor's Object argument and parcelled only on SDK 17 and above.
     * Below that level a rebuilt snapshot keeps this empty list.
     */
    private List<CellInfo> cellInfos = new ArrayList<>();
    /**
     * Tri-state in the parcel format, which carries null through the marker. The constructor,
     * however, always sets true or false because its argument is a primitive boolean.
     */
    private Boolean highSpeedInfo = null;
    public int phoneConfig = -1;
    String[] radioTypeNames = {"No coverage", "2G", "2.5G", "3G", "1G", "3G", "3G", "2G", "3.5G", "3.5G", "3.5G", "iDEN", "3G", "4G", "3G", "3G - HSPA+"};
    /**
     * Per-interface traffic keyed by name, parcelled as a map and handed to TrafficStatsReader
     * when extras are built.
     */
    private Map<String, InterfaceTraffic> extras;
    private long startTime;
    private long endTime;
    public Parcelable callState;
    public Parcelable dataState;
    private String lockedHome;
    /**
     * May be null. It is written as the marker when null and turned back into null on read,
     * following the same rule as signalSort.
     */
    private Integer wapStrength;
    private int accessMode;
    public String cellId;
    public LteSignalInformation lteSignal;
    public WimaxInfo wimaxInfo;
    public int phoneType;
    public String mccMnc;
    public String homeMccMnc;

    /**
     * Holds the constructor's cellDataType argument and is reported under the radioV key. A value
     * of 13 here also triggers the LTE cell extras.
     */
    private int radioVersionPlaceholder;
    /**
     * Holds the constructor's cellType argument. It is reported under the radio key and checked
     * for 13 in fillIntent.
     */
    private int radioType;
    public String serviceName;
    public String gsmNetworkName;
    public Integer cellDataAccess;
    public Integer cellDataState;
    public Integer cellSignalLevel;
    /**
     * Set from the constructor's primaryCell argument. getLteCellIdentity casts it to CellInfoLte
     * to read CI, PCI, TAC and EARFCN.
     */
    public Parcelable lteCell;
    /**
     * Supplies type, subtype, detailed state and connection status. Every getter that reads it
     * returns null or false when it is absent.
     */
    private NetworkInfo networkInfo;
    private WifiInfo wifiInfo;
    private Integer wifiSignal;
    /**
     * Fallback for isRoaming, used only when no ServiceState was captured.
     */
    private boolean roaming;
    private Integer signalSort;
    /**
     * This flag and the cell flags below are nullable Booleans. Each one travels through the
     * parcel as a single byte.
     */
    public Boolean locationAccess;

    public Boolean cellRoaming;
    public Boolean cellWp;
    public Boolean cellVoice;
    public Boolean cellSms;
    public Boolean cellVideo;

    public Boolean cellVoiceLte;
    public Boolean cellVideoLte;
    public Boolean cellWifiCall;
    public Boolean cellMe;
    public String cellMccMnc;

    /**
     * Copies each captured value into a field, but several arguments land under other names:
     * cellSignal goes to cellId, primaryCell to lteCell, cellDataType to radioVersionPlaceholder,
     * cellType to radioType, networkOperatorName to serviceName and cellBandList to
     * gsmNetworkName. The cell list is copied into the field's own ArrayList, while neighbors and
     * interfaces are stored as the references given.
     */
    @SuppressWarnings("unchecked")
    NetworkSnapshot(long t1, long t2, Object cellInfos, String locked, Integer wapStrenght, boolean highSpeed,
            int accessMode, WimaxInfo wimax, int phoneType, String mccMnc, String homeMccMnc, int cellDataType,
            int cellType, String networkOperatorName, String cellBandList, Integer cellDataAccess,
            Integer cellDataState, Integer cellSignalLevel, int calls, CellLocation cellLocation,
            CellInfo primaryCell, ServiceState serviceState, Parcelable signalStrength, NetworkInfo networkInfo,
            Integer wifiSignal, WifiInfo wifiInfo, List<NeighboringCellInfo> neighbors, boolean roaming,
            LteSignalInformation lteSignalInformation, String cellSignal, PreciseCallState callState,
            PreciseDataConnectionState dataState, Integer signalSort, Boolean locationAccess,
            Map<String, InterfaceTraffic> interfaces, Boolean cellRoaming, Boolean cellWp, Boolean cellVoice,
            Boolean cellSms, Boolean cellVideo, Boolean cellVoiceLte, Boolean cellVideoLte, Boolean cellWifiCall,
            Boolean cellMe, String cellMccMnc, int phoneConfig) {
		this.extras = interfaces;
		this.startTime = t1;
		this.endTime = t2;
		// cellInfos arrives as Object and is cast to a raw List. A null argument leaves the empty
		// list in place.
		if (cellInfos != null) {
			this.cellInfos.addAll((List) cellInfos);
		}
		this.callState = callState;
		this.dataState = dataState;
		this.lockedHome = locked;
		this.wapStrength = wapStrenght;
		this.highSpeedInfo = highSpeed;
		this.accessMode = accessMode;
		this.cellId = cellSignal;
		this.lteSignal = lteSignalInformation;
		this.wimaxInfo = wimax;
		this.phoneType = phoneType;
		this.neighbors = neighbors;
		this.mccMnc = mccMnc;
		this.homeMccMnc = homeMccMnc;
		this.radioVersionPlaceholder = cellDataType;
		this.radioType = cellType;
		this.serviceName = networkOperatorName;
		this.gsmNetworkName = cellBandList;
		this.cellDataAccess = cellDataAccess;
		this.cellDataState = cellDataState;
		this.cellSignalLevel = cellSignalLevel;
		this.calls = calls;
		this.cellLocation = cellLocation;
		this.lteCell = primaryCell;
		this.serviceState = serviceState;
		this.signalStrength = signalStrength;
		// Derived rather than stored: the text form of signalStrength fills this field, and the
		// cellSignal argument has already gone to cellId.
		this.cellSignal = SignalStrengthReporter.describeSignalStrength(signalStrength);
		this.networkInfo = networkInfo;
		this.wifiInfo = wifiInfo;
		this.wifiSignal = wifiSignal;
		this.roaming = roaming;
		this.signalSort = signalSort;
		this.locationAccess = locationAccess;

		this.cellRoaming = cellRoaming;
		this.cellWp = cellWp;
		this.cellVoice = cellVoice;
		this.cellSms = cellSms;
		this.cellVideo = cellVideo;
		this.cellVoiceLte = cellVoiceLte;
		this.cellVideoLte = cellVideoLte;
		this.cellWifiCall = cellWifiCall;
		this.cellMe = cellMe;
		this.cellMccMnc = cellMccMnc;
		this.phoneConfig = phoneConfig;
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them, and each SDK check here must
     * match the one there. Parcel reads are positional, so a skipped or extra read would misalign
     * every later field.
     */
    private NetworkSnapshot(Parcel instance) {
        this.extras = new HashMap<>();
        instance.readMap(this.extras, InterfaceTraffic.class.getClassLoader());
        // Below SDK 17 neither side touches cellInfos or lteCell, so the list stays empty and
        // lteCell stays null.
        if (Build.VERSION.SDK_INT >= 17) {
            instance.readList(this.cellInfos, CellInfo.class.getClassLoader());
            this.lteCell = instance.readParcelable(CellInfo.class.getClassLoader());
        }
        this.lteSignal = instance.readParcelable(LteSignalInformation.class.getClassLoader());
        this.wifiSignal = (Integer) instance.readValue(Integer.class.getClassLoader());
        // Decodes the tri-state int: the marker means null, 1 means true and any other value means
        // false.
        int highSpeed = instance.readInt();
        if (highSpeed == nullMarker.intValue()) {
            this.highSpeedInfo = null;
        } else {
            this.highSpeedInfo = highSpeed == 1;
        }
        this.startTime = instance.readLong();
        this.endTime = instance.readLong();
        this.serviceState = instance.readParcelable(ServiceState.class.getClassLoader());
        this.calls = instance.readInt();
        // Must run here, between calls and cellSignal, because writeCellLocation writes its
        // variable-length block at the same point.
        readCellLocation(instance);
        this.cellSignal = instance.readString();
        this.signalStrength = instance.readParcelable(SignalStrength.class.getClassLoader());
        this.mccMnc = instance.readString();
        this.phoneType = instance.readInt();
        this.homeMccMnc = instance.readString();
        this.radioVersionPlaceholder = instance.readInt();
        this.radioType = instance.readInt();
        this.gsmNetworkName = instance.readString();
        this.cellDataAccess = (Integer) instance.readValue(Integer.class.getClassLoader());
        this.cellDataState = (Integer) instance.readValue(Integer.class.getClassLoader());
        this.cellSignalLevel = (Integer) instance.readValue(Integer.class.getClassLoader());
        this.networkInfo = instance.readParcelable(NetworkInfo.class.getClassLoader());
        this.wimaxInfo = instance.readParcelable(WimaxInfo.class.getClassLoader());
        this.wifiInfo = instance.readParcelable(WifiInfo.class.getClassLoader());
        this.neighbors = instance.createTypedArrayList(NeighboringCellInfo.CREATOR);
        this.accessMode = instance.readInt();
        // The precise call and data states are parcelled only on the SDK 21 branch on both sides.
        // Below that level they stay null.
        if (Build.VERSION.SDK_INT >= 21) {
            this.callState = instance.readParcelable(PreciseCallState.class.getClassLoader());
            this.dataState = instance.readParcelable(PreciseDataConnectionState.class.getClassLoader());
        }
        // Plain boolean: any byte other than 1 reads back as false.
        this.roaming = instance.readByte() == 1;
        this.cellId = instance.readString();
        this.serviceName = instance.readString();
        // readInt always yields a number, so comparing with the marker is what restores a captured
        // null. signalSort below follows the same rule.
        this.wapStrength = instance.readInt();
        if (nullMarker.equals(this.wapStrength)) {
            this.wapStrength = null;
        }
        this.lockedHome = instance.readString();
        this.signalSort = instance.readInt();
        if (nullMarker.equals(this.signalSort)) {
            this.signalSort = null;
        }
        // Each tri-state flag from here on is decoded from one byte: -1 gives null, 1 gives true
        // and any other value gives false. This mirrors the conditional byte writes in
        // writeToParcel.
        byte locationAccessByte = instance.readByte();
        if (locationAccessByte == -1) {
            this.locationAccess = null;
        } else if (locationAccessByte == 1) {
            this.locationAccess = true;
        } else {
            this.locationAccess = false;
        }
        byte cellRoamingByte = instance.readByte();
        if (cellRoamingByte == -1) {
            this.cellRoaming = null;
        } else if (cellRoamingByte == 1) {
            this.cellRoaming = true;
        } else {
            this.cellRoaming = false;
        }
        byte cellWpByte = instance.readByte();
        if (cellWpByte == -1) {
            this.cellWp = null;
        } else if (cellWpByte == 1) {
            this.cellWp = true;
        } else {
            this.cellWp = false;
        }
        byte cellVoiceByte = instance.readByte();
        if (cellVoiceByte == -1) {
            this.cellVoice = null;
        } else if (cellVoiceByte == 1) {
            this.cellVoice = true;
        } else {
            this.cellVoice = false;
        }
        byte cellSmsByte = instance.readByte();
        if (cellSmsByte == -1) {
            this.cellSms = null;
        } else if (cellSmsByte == 1) {
            this.cellSms = true;
        } else {
            this.cellSms = false;
        }
        byte cellVideoByte = instance.readByte();
        if (cellVideoByte == -1) {
            this.cellVideo = null;
        } else if (cellVideoByte == 1) {
            this.cellVideo = true;
        } else {
            this.cellVideo = false;
        }
        byte cellVoiceLteByte = instance.readByte();
        if (cellVoiceLteByte == -1) {
            this.cellVoiceLte = null;
        } else if (cellVoiceLteByte == 1) {
            this.cellVoiceLte = true;
        } else {
            this.cellVoiceLte = false;
        }
        byte cellVideoLteByte = instance.readByte();
        if (cellVideoLteByte == -1) {
            this.cellVideoLte = null;
        } else if (cellVideoLteByte == 1) {
            this.cellVideoLte = true;
        } else {
            this.cellVideoLte = false;
        }
        byte cellWifiCallByte = instance.readByte();
        if (cellWifiCallByte == -1) {
            this.cellWifiCall = null;
        } else if (cellWifiCallByte == 1) {
            this.cellWifiCall = true;
        } else {
            this.cellWifiCall = false;
        }
        byte cellMeByte = instance.readByte();
        if (cellMeByte == -1) {
            this.cellMe = null;
        } else if (cellMeByte == 1) {
            this.cellMe = true;
        } else {
            this.cellMe = false;
        }
        // These last two entries close the parcel, so any new field must be added after them on
        // both sides in the same position.
        this.cellMccMnc = instance.readString();
        this.phoneConfig = instance.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so adding, removing or
     * reordering a field here needs the same change there. The flags argument is not used, and
     * nested parcelables are written with flags 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this.extras);
        // Guarded by the same SDK 17 check as the reader, so both sides agree on whether these two
        // entries are present.
        if (Build.VERSION.SDK_INT >= 17) {
            dest.writeList(this.cellInfos);
            dest.writeParcelable(this.lteCell, 0);
        }
        dest.writeParcelable(this.lteSignal, 0);
        dest.writeValue(this.wifiSignal);
        // Null becomes the marker; otherwise the value is written as 1 or 0. The reader decodes
        // these back to the same three states.
        if (this.highSpeedInfo == null) {
            dest.writeInt(nullMarker);
        } else {
            dest.writeInt(this.highSpeedInfo.booleanValue() ? 1 : 0);
        }
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeParcelable(this.serviceState, 0);
        dest.writeInt(this.calls);
        // Emits a type byte followed by zero, three or five ints, depending on the location class.
        writeCellLocation(dest);
        dest.writeString(this.cellSignal);
        dest.writeParcelable(this.signalStrength, 0);
        dest.writeString(this.mccMnc);
        dest.writeInt(this.phoneType);
        dest.writeString(this.homeMccMnc);
        dest.writeInt(this.radioVersionPlaceholder);
        dest.writeInt(this.radioType);
        dest.writeString(this.gsmNetworkName);
        dest.writeValue(this.cellDataAccess);
        dest.writeValue(this.cellDataState);
        dest.writeValue(this.cellSignalLevel);
        dest.writeParcelable(this.networkInfo, 0);
        dest.writeParcelable(this.wimaxInfo, 0);
        dest.writeParcelable(this.wifiInfo, 0);
        dest.writeTypedList(this.neighbors);
        dest.writeInt(this.accessMode);
        // Matches the reader's SDK 21 branch. Below it neither precise state is written.
        if (Build.VERSION.SDK_INT >= 21) {
            dest.writeParcelable(this.callState, 0);
            dest.writeParcelable(this.dataState, 0);
        }
        dest.writeByte((byte) (this.roaming ? 1 : 0));
        dest.writeString(this.cellId);
        dest.writeString(this.serviceName);
        // A null int value is written as the marker so that readInt on the other side still finds
        // an entry at this position.
        if (this.wapStrength == null) {
            dest.writeInt(nullMarker);
        } else {
            dest.writeInt(this.wapStrength);
        }
        dest.writeString(this.lockedHome);
        if (this.signalSort == null) {
            dest.writeInt(nullMarker);
        } else {
            dest.writeInt(this.signalSort);
        }
        // Nested ternaries map null to -1, true to 1 and false to 0 for each nullable flag, and
        // are read back in this same order.
        dest.writeByte((byte) (this.locationAccess == null ? -1 : this.locationAccess.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellRoaming == null ? -1 : this.cellRoaming.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellWp == null ? -1 : this.cellWp.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellVoice == null ? -1 : this.cellVoice.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellSms == null ? -1 : this.cellSms.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellVideo == null ? -1 : this.cellVideo.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellVoiceLte == null ? -1 : this.cellVoiceLte.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellVideoLte == null ? -1 : this.cellVideoLte.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellWifiCall == null ? -1 : this.cellWifiCall.booleanValue() ? 1 : 0));
        dest.writeByte((byte) (this.cellMe == null ? -1 : this.cellMe.booleanValue() ? 1 : 0));
        dest.writeString(this.cellMccMnc);
        dest.writeInt(this.phoneConfig);
    }

    // Location type byte: 0 none, 1 GSM, 2 CDMA, -1 other
    private void readCellLocation(Parcel parcel) {
        // Only types 1 and 2 carry payload ints. Types 0 and -1, and any unknown type, read
        // nothing more and leave cellLocation at its initial null.
        byte type = parcel.readByte();
        if (type != 0 && type != -1) {
            if (type == 1) {
                // The GsmCellLocation Bundle constructor reads the cid, lac and psc keys. The ints
                // must be taken in the order writeCellLocation wrote them: cid, lac, psc.
                Bundle bundle = new Bundle();
                bundle.putInt("cid", parcel.readInt());
                bundle.putInt("lac", parcel.readInt());
                bundle.putInt("psc", parcel.readInt());
                this.cellLocation = new GsmCellLocation(bundle);
            } else if (type == 2) {
                // Five ints in write order: base station id, latitude, longitude, network id,
                // system id, each stored under the key CdmaCellLocation reads from a Bundle.
                Bundle bundle = new Bundle();
                bundle.putInt("baseStationId", parcel.readInt());
                bundle.putInt("baseStationLatitude", parcel.readInt());
                bundle.putInt("baseStationLongitude", parcel.readInt());
                bundle.putInt("networkId", parcel.readInt());
                bundle.putInt("systemId", parcel.readInt());
                this.cellLocation = new CdmaCellLocation(bundle);
            }
        }
    }

    /**
     * Writes type 0 for null, 1 for GSM with three ints, 2 for CDMA with five ints, and -1 for any
     * other CellLocation subclass. That last case therefore comes back from the parcel as null.
     */
    private void writeCellLocation(Parcel parcel) {
        if (this.cellLocation == null) {
            parcel.writeByte((byte) 0);
        } else if (this.cellLocation instanceof GsmCellLocation) {
            parcel.writeByte((byte) 1);
            GsmCellLocation location = (GsmCellLocation) this.cellLocation;
            parcel.writeInt(location.getCid());
            parcel.writeInt(location.getLac());
            parcel.writeInt(location.getPsc());
        } else if (this.cellLocation instanceof CdmaCellLocation) {
            parcel.writeByte((byte) 2);
            CdmaCellLocation location = (CdmaCellLocation) this.cellLocation;
            parcel.writeInt(location.getBaseStationId());
            parcel.writeInt(location.getBaseStationLatitude());
            parcel.writeInt(location.getBaseStationLongitude());
            parcel.writeInt(location.getNetworkId());
            parcel.writeInt(location.getSystemId());
        } else {
            parcel.writeByte((byte) -1);
        }
    }

    public Integer getWifiSignal() {
        return this.wifiSignal;
    }

    public Integer getWapStrength() {
        return this.wapStrength;
    }

    /**
     * Builds one dot-separated record per neighbor, NC<index>.lac.rssi.psc.networkType.cid, with
     * no separator between records. For example, two neighbors give the NC0 record directly
     * followed by the NC1 record. An empty list yields an empty string. A null from the reader is
     * appended as the text null by StringBuilder.
     */
    public String getNeighborsInfo() {
        if (this.neighbors == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (NeighboringCellInfo info : this.neighbors) {
            Object lac = cellFieldReader.getNeighborLac(info);
            Object networkType = cellFieldReader.getNeighborNetworkType(info);
            Object psc = cellFieldReader.getNeighborPsc(info);
            builder.append("NC").append(index).append(".").append(lac).append(".").append(info.getRssi()).append(".")
                    .append(psc).append(".").append(networkType).append(".").append(info.getCid());
            index++;
        }
        return builder.toString();
    }

    public Integer getNetworkType() {
        return this.networkInfo == null ? null : Integer.valueOf(this.networkInfo.getType());
    }

    public Integer getNetworkSubtype() {
        // The subtype code comes from NetworkTypes2 applied to the NetworkInfo, rather than from
        // NetworkInfo.getSubtype directly.
        return this.networkInfo == null ? null : Integer.valueOf(NetworkTypes2.getSubtypeCode(this.networkInfo));
    }

    public String getNetworkSubtypeName() {
        return this.networkInfo == null ? null : this.networkInfo.getSubtypeName();
    }

    /**
     * Boxes the int field, so the result is never null despite the Integer return type. The same
     * holds for getRadioType.
     */
    public Integer getRadioVersion() {
        return this.radioVersionPlaceholder;
    }

    public Integer getRadioType() {
        return this.radioType;
    }

    // Picks the registered cell that the comparator for the known cells ranks first; cached once found
    @SuppressWarnings("unchecked")
    public CellInfo getPrimaryCell() {
        // A null result is cached as well, so the search repeats on every call until a cell is
        // found.
        if (this.primaryCell != null) {
            return this.primaryCell;
        }
        CellInfo best = null;
        // CellInfoUtil picks a comparator for this list. When it returns null, no cell is chosen
        // and the method returns null, as it also does for an empty list.
        Comparator comparator = CellInfoUtil.getComparator(this.cellInfos);
        if (comparator != null) {
            for (CellInfo candidate : this.cellInfos) {
                try {
                    // best starts as null, so the first registered candidate is compared against
                    // null; the comparator has to rank a cell before null for any cell to be
                    // chosen. Unregistered cells are skipped, and a cell whose comparison throws
                    // leaves best unchanged.
                    if (candidate.isRegistered() && comparator.compare(candidate, best) < 0) {
                        best = candidate;
                    }
                } catch (Throwable e) {
                    // keep the current best cell
                }
            }
        }
        this.primaryCell = best;
        return best;
    }

    public Boolean isRoaming() {
        // Prefers the roaming flag of the captured ServiceState and falls back to the stored
        // boolean, so the result is never null.
        return this.serviceState == null ? Boolean.valueOf(this.roaming) : Boolean.valueOf(this.serviceState.getRoaming());
    }

    public ServiceState getServiceState() {
        return this.serviceState;
    }

    public Integer getServiceStateCode() {
        return this.serviceState == null ? null : Integer.valueOf(this.serviceState.getState());
    }

    public Integer getDataServiceState() {
        // Null without a ServiceState; otherwise it returns whatever the reflector yields as the
        // data registration state.
        return this.serviceState == null ? null : cellFieldReader.getDataRegState(this.serviceState);
    }

    public String getDetailedStateName() {
        return this.networkInfo == null ? null : String.valueOf(this.networkInfo.getDetailedState());
    }

    public NetworkInfo.DetailedState getDetailedState() {
        return this.networkInfo == null ? null : this.networkInfo.getDetailedState();
    }

    public boolean hasNetworkInfo() {
        return this.networkInfo != null;
    }

    public int getPhoneType() {
        return this.phoneType;
    }

    public String getGsmBitErrorRate() {
        // Like the other signal-strength getters, it passes signalStrength, possibly null, to the
        // reflector and returns the value as text, or null when the reflector gives null.
        Object value = cellFieldReader.getGsmBitErrorRate(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getGsmSignalStrength() {
        Object value = cellFieldReader.getGsmSignalStrength(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getCdmaEcio() {
        Object value = cellFieldReader.getCdmaEcio(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getCdmaDbm() {
        Object value = cellFieldReader.getCdmaDbm(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getEvdoDbm() {
        Object value = cellFieldReader.getEvdoDbm(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getEvdoEcio() {
        Object value = cellFieldReader.getEvdoEcio(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getEvdoSnr() {
        Object value = cellFieldReader.getEvdoSnr(this.signalStrength);
        return value == null ? null : String.valueOf(value);
    }

    public String getLac() {
        // The location getters follow the same pattern as the signal-strength getters: the
        // reflector receives cellLocation whatever its class, and a null value becomes a null
        // string.
        Object value = cellFieldReader.getGsmLac(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getPsc() {
        Object value = cellFieldReader.getGsmPsc(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getCid() {
        Object value = cellFieldReader.getGsmCid(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getSystemId() {
        Object value = cellFieldReader.getCdmaSystemId(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getNetworkId() {
        Object value = cellFieldReader.getCdmaNetworkId(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getBaseStationId() {
        Object value = cellFieldReader.getCdmaBaseStationId(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getBaseStationLatitude() {
        Object value = cellFieldReader.getCdmaBaseStationLatitude(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    public String getBaseStationLongitude() {
        Object value = cellFieldReader.getCdmaBaseStationLongitude(this.cellLocation);
        return value == null ? null : String.valueOf(value);
    }

    // Signal bars (0-4) from the EVDO dBm, -1 when unknown
    public int getCdmaBars() {
        // Uses the EVDO dBm, not the CDMA dBm, and parses the text that getEvdoDbm produced.
        String dbm = getEvdoDbm();
        if (dbm == null) {
            return -1;
        }
        int value = Integer.parseInt(dbm);
        // Thresholds in dBm: -65 and above gives 4, -75 to -66 gives 3, -90 to -76 gives 2, -105
        // to -91 gives 1, and anything lower gives 0. For example, -80 fails the first two tests
        // and passes the third, giving 2.
        return value >= -65 ? 4 : value >= -75 ? 3 : value >= -90 ? 2 : value >= -105 ? 1 : 0;
    }

    public String getWifiSsid() {
        // The SSID passes through WifiReceiver.stripQuotes before it is returned.
        return this.wifiInfo == null ? null : WifiReceiver.stripQuotes(this.wifiInfo.getSSID());
    }

    public String getWifiBssid() {
        // Semicolons in the BSSID are replaced with colons. The result is null when there is no
        // WifiInfo or no BSSID.
        return this.wifiInfo != null && this.wifiInfo.getBSSID() != null ? this.wifiInfo.getBSSID().replace(";", ":") : null;
    }

    // Signal bars (0-4) from the GSM ASU, -1 when unknown
    public int getGsmBars() {
        Object value = cellFieldReader.getGsmSignalStrength(this.signalStrength);
        if (value == null) {
            return -1;
        }
        // The reflector value is cast to Integer, so it must hold an ASU count whenever it is
        // non-null.
        int asu = (Integer) value;
        // ASU 99 and negative values give 0, as do 0 to 2. Then 12 and above gives 4, 8 to 11
        // gives 3, 5 to 7 gives 2, and 3 to 4 gives 1. For example, ASU 7 fails the 12 and 8 tests
        // and passes 5, giving 2.
        return asu >= 0 && asu != 99
                ? asu <= 2 ? 0 : asu >= 12 ? 4 : asu >= 8 ? 3 : asu >= 5 ? 2 : 1 : 0;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }

    public Integer getWifiRssi() {
        // An RSSI of -127 is treated as no reading and returned as null.
        return this.wifiInfo != null && this.wifiInfo.getRssi() != -127 ? Integer.valueOf(this.wifiInfo.getRssi()) : null;
    }

    public Integer getWifiFrequency() {
        // The frequency is reported only above SDK 21, and only when it is not -1.
        return Build.VERSION.SDK_INT > 21 && this.wifiInfo != null && this.wifiInfo.getFrequency() != -1
                ? Integer.valueOf(this.wifiInfo.getFrequency()) : null;
    }

    public Integer getWifiLinkSpeed() {
        // A link speed of -1 means unknown and becomes null.
        return this.wifiInfo != null && this.wifiInfo.getLinkSpeed() != -1 ? Integer.valueOf(this.wifiInfo.getLinkSpeed()) : null;
    }

    public String getSupplicantState() {
        return this.wifiInfo == null ? null : this.wifiInfo.getSupplicantState().name();
    }

    public boolean hasWifiInfo() {
        return this.wifiInfo != null;
    }

    public boolean isWifiConnected() {
        // True only for a Wi-Fi NetworkInfo that reports itself connected. A snapshot without
        // NetworkInfo is never connected.
        return this.networkInfo != null && this.networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && this.networkInfo.isConnected();
    }

    /**
     * Passes an empty suffix, so every key is written under its base name.
     */
    public void fillIntent(BrilevexApplication application, Intent intent) {
        fillIntent(application, intent, "");
    }

    /**
     * Writes the snapshot into the intent as keyed extras, appending suffix to almost every key,
     * which keeps values written under different suffixes apart. The _sil and cpt keys take no
     * suffix, so a second call on the same intent replaces them. The silence flag comes from
     * SilenceDetector applied to this snapshot, and per-interface traffic is added by
     * TrafficStatsReader from the extras map.
     */
    public void fillIntent(BrilevexApplication application, Intent intent, String suffix) {
        NetworkMessagingService.putOptionalExtra(application, intent, "_sil",
                Boolean.valueOf(SilenceDetector.isSilent(application, this)));
        NetworkMessagingService.putOptionalExtra(application, intent, "wap_s" + suffix, this.wapStrength);
        NetworkMessagingService.putOptionalExtra(application, intent, "w_s" + suffix, this.wifiSignal);
        NetworkMessagingService.putOptionalExtra(application, intent, "w_ss" + suffix, getSupplicantState());
        NetworkMessagingService.putOptionalExtra(application, intent, "w_ls" + suffix, getWifiLinkSpeed());
        NetworkMessagingService.putOptionalExtra(application, intent, "w_bssid" + suffix, getWifiBssid());
        NetworkMessagingService.putOptionalExtra(application, intent, "w_ssid" + suffix, getWifiSsid());
        NetworkMessagingService.putOptionalExtra(application, intent, "w_rssi" + suffix, getWifiRssi());
        NetworkMessagingService.putOptionalExtra(application, intent, "w_freq" + suffix, getWifiFrequency());
        intent.putExtra("sjbf" + suffix, true);
        TrafficStatsReader.addToIntent(application, intent, this.extras, suffix);
        NetworkMessagingService.putOptionalExtra(application, intent, "hsli" + suffix, this.highSpeedInfo);
        NetworkMessagingService.putOptionalExtra(application, intent, "ns" + suffix, getDetailedStateName());
        NetworkMessagingService.putOptionalExtra(application, intent, "nt" + suffix, getNetworkType());
        NetworkMessagingService.putOptionalExtra(application, intent, "nst" + suffix, getNetworkSubtype());
        NetworkMessagingService.putOptionalExtra(application, intent, "calls" + suffix, Integer.valueOf(this.calls));
        NetworkMessagingService.putOptionalExtra(application, intent, "cs_p" + suffix, PreciseCallStateUtil.serialize(this.callState));
        NetworkMessagingService.putOptionalExtra(application, intent, "dcs_p" + suffix, DataConnectionStateUtil.serialize(this.dataState));
        NetworkMessagingService.putOptionalExtra(application, intent, "cda" + suffix, this.cellDataAccess);
        NetworkMessagingService.putOptionalExtra(application, intent, "cds" + suffix, this.cellDataState);
        NetworkMessagingService.putOptionalExtra(application, intent, "lca" + suffix, this.locationAccess);
        NetworkMessagingService.putOptionalExtra(application, intent, "ssort" + suffix, this.signalSort);
        NetworkMessagingService.putOptionalExtra(application, intent, "servs" + suffix, getServiceStateCode());
        NetworkMessagingService.putOptionalExtra(application, intent, "dservs" + suffix, getDataServiceState());
        NetworkMessagingService.putOptionalExtra(application, intent, "radio" + suffix, getRadioType());
        NetworkMessagingService.putOptionalExtra(application, intent, "radioV" + suffix, getRadioVersion());
        NetworkMessagingService.putOptionalExtra(application, intent, "mccmnc" + suffix, this.mccMnc);
        NetworkMessagingService.putOptionalExtra(application, intent, "css" + suffix, this.cellSignalLevel);
        NetworkMessagingService.putOptionalExtra(application, intent, "hmccmnc" + suffix, this.homeMccMnc);
        NetworkMessagingService.putOptionalExtra(application, intent, "lkhm" + suffix, this.lockedHome);
        NetworkMessagingService.putOptionalExtra(application, intent, "sN" + suffix, this.serviceName);
        NetworkMessagingService.putOptionalExtra(application, intent, "gNN" + suffix, this.gsmNetworkName);
        NetworkMessagingService.putOptionalExtra(application, intent, "roam" + suffix, isRoaming());
        NetworkMessagingService.putOptionalExtra(application, intent, "cS" + suffix, this.cellSignal);
        NetworkMessagingService.putOptionalExtra(application, intent, "ci" + suffix, this.cellId);
        NetworkMessagingService.putOptionalExtra(application, intent, "extraInfo" + suffix, getNeighborsInfo());
        NetworkMessagingService.putOptionalExtra(application, intent, "am" + suffix, Integer.valueOf(this.accessMode));
        // 13 is the LTE network type
        if (getRadioType() != null && getRadioType().intValue() == 13
                || getRadioVersion() != null && getRadioVersion().intValue() == 13) {
            // The LTE values come from lteCell, and each getter returns null when it is absent.
            NetworkMessagingService.putOptionalExtra(application, intent, "lCI" + suffix, getLteCi());
            NetworkMessagingService.putOptionalExtra(application, intent, "lPCI" + suffix, getLtePci());
            NetworkMessagingService.putOptionalExtra(application, intent, "lTAC" + suffix, getLteTac());
            NetworkMessagingService.putOptionalExtra(application, intent, "lEFCN" + suffix, getLteEarfcn());
        }
        // Phone type codes follow the TelephonyManager PHONE_TYPE values: 0 none, 1 GSM, 2 CDMA, 3
        // SIP. Any other value produces an error extra and a cpt text that wraps the number in
        // question marks; for example, 5 gives ?5?.
        if (getPhoneType() == 0) {
            intent.putExtra("cpt", "NONE");
        } else if (getPhoneType() == 3) {
            intent.putExtra("cpt", "SIP");
        } else if (getPhoneType() == 1) {
            intent.putExtra("cpt", "GSM");
            // The GSM branch also adds ARFCN here and UARFCN at the end. Each comes from
            // getPrimaryCell and is null unless the primary cell has the matching type and the SDK
            // is above 23.
            NetworkMessagingService.putOptionalExtra(application, intent, "gAFCN" + suffix, getGsmArfcn());
            NetworkMessagingService.putOptionalExtra(application, intent, "gBER" + suffix, getGsmBitErrorRate());
            NetworkMessagingService.putOptionalExtra(application, intent, "gASU" + suffix, getGsmSignalStrength());
            NetworkMessagingService.putOptionalExtra(application, intent, "cBars" + suffix, Integer.valueOf(getGsmBars()));
            NetworkMessagingService.putOptionalExtra(application, intent, "gLAC" + suffix, getLac());
            NetworkMessagingService.putOptionalExtra(application, intent, "gCID" + suffix, getCid());
            NetworkMessagingService.putOptionalExtra(application, intent, "gPSC" + suffix, getPsc());
            NetworkMessagingService.putOptionalExtra(application, intent, "cUFCN" + suffix, getWcdmaUarfcn());
        } else if (getPhoneType() == 2) {
            intent.putExtra("cpt", "CDMA");
            NetworkMessagingService.putOptionalExtra(application, intent, "cDbm" + suffix, getCdmaDbm());
            NetworkMessagingService.putOptionalExtra(application, intent, "cEcIo" + suffix, getCdmaEcio());
            NetworkMessagingService.putOptionalExtra(application, intent, "eDbm" + suffix, getEvdoDbm());
            // cBars shares its key with the GSM branch, but only one branch runs per call.
            NetworkMessagingService.putOptionalExtra(application, intent, "cBars" + suffix, Integer.valueOf(getCdmaBars()));
            NetworkMessagingService.putOptionalExtra(application, intent, "eEcIo" + suffix, getEvdoEcio());
            NetworkMessagingService.putOptionalExtra(application, intent, "eSnr" + suffix, getEvdoSnr());
            NetworkMessagingService.putOptionalExtra(application, intent, "cSID" + suffix, getSystemId());
            NetworkMessagingService.putOptionalExtra(application, intent, "cNID" + suffix, getNetworkId());
            NetworkMessagingService.putOptionalExtra(application, intent, "cBSID" + suffix, getBaseStationId());
            NetworkMessagingService.putOptionalExtra(application, intent, "cblat" + suffix, getBaseStationLatitude());
            NetworkMessagingService.putOptionalExtra(application, intent, "cblong" + suffix, getBaseStationLongitude());
        } else {
            intent.putExtra("error" + suffix, "phoneType=" + getPhoneType());
            intent.putExtra("cpt", "?" + getPhoneType() + "?");
        }
        // These cell flags are added for every phone type, including the error branch.
        NetworkMessagingService.putOptionalExtra(application, intent, "ciRo" + suffix, this.cellRoaming);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciWP" + suffix, this.cellWp);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciVc" + suffix, this.cellVoice);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciSc" + suffix, this.cellSms);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciVe" + suffix, this.cellVideo);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciVLa" + suffix, this.cellVoiceLte);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciVTa" + suffix, this.cellVideoLte);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciWCa" + suffix, this.cellWifiCall);
        NetworkMessagingService.putOptionalExtra(application, intent, "ciMe" + suffix, this.cellMe);
        NetworkMessagingService.putOptionalExtra(application, intent, "cMc" + suffix, this.cellMccMnc);
        NetworkMessagingService.putOptionalExtra(application, intent, "cPc" + suffix, Integer.valueOf(this.phoneConfig));
        // The Wimax and LTE signal objects add their own extras under the same suffix. LTE does so
        // only when it has a best signal.
        if (this.wimaxInfo != null) {
            this.wimaxInfo.addExtras(application, intent, suffix);
        }
        if (this.lteSignal != null && this.lteSignal.getBestSignal() != null) {
            this.lteSignal.addExtras(application, intent, suffix);
        }
    }

    private CellIdentityLte getLteCellIdentity() {
        // Casts lteCell to CellInfoLte without a type check, so lteCell must hold LTE cell info
        // whenever it is non-null.
        return this.lteCell == null ? null : ((CellInfoLte) this.lteCell).getCellIdentity();
    }

    public Integer getLteCi() {
        CellIdentityLte lte = getLteCellIdentity();
        return lte == null ? null : Integer.valueOf(lte.getCi());
    }

    public Integer getLtePci() {
        CellIdentityLte lte = getLteCellIdentity();
        return lte == null ? null : Integer.valueOf(lte.getPci());
    }

    public Integer getLteTac() {
        CellIdentityLte lte = getLteCellIdentity();
        return lte == null ? null : Integer.valueOf(lte.getTac());
    }

    public Integer getLteEarfcn() {
        Integer result = null;
        CellIdentityLte lte = getLteCellIdentity();
        // EARFCN needs SDK 24 or above. The platform's Integer.MAX_VALUE for an unavailable value
        // is mapped to null, the same rule the ARFCN and UARFCN getters follow.
        if (lte != null && Build.VERSION.SDK_INT > 23) {
            Integer earfcn = lte.getEarfcn();
            if (earfcn.intValue() != Integer.MAX_VALUE) {
                result = earfcn;
            }
        }
        return result;
    }

    public Integer getGsmArfcn() {
        Integer result = null;
        // Unlike the LTE getters, this reads the registered cell picked by getPrimaryCell rather
        // than lteCell, so it may trigger that search.
        CellInfo info = getPrimaryCell();
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentity = ((CellInfoGsm) info).getCellIdentity();
            if (cellIdentity != null && Build.VERSION.SDK_INT > 23) {
                Integer arfcn = cellIdentity.getArfcn();
                result = arfcn.intValue() == Integer.MAX_VALUE ? null : arfcn;
            }
        }
        return result;
    }

    public Integer getWcdmaUarfcn() {
        Integer result = null;
        // Also goes through getPrimaryCell, so it yields a value only when the chosen registered
        // cell is WCDMA.
        CellInfo info = getPrimaryCell();
        if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma cellIdentity = ((CellInfoWcdma) info).getCellIdentity();
            if (cellIdentity != null && Build.VERSION.SDK_INT > 23) {
                Integer uarfcn = cellIdentity.getUarfcn();
                result = uarfcn.intValue() == Integer.MAX_VALUE ? null : uarfcn;
            }
        }
        return result;
    }

    public CellLocation getCellLocation() {
        return this.cellLocation;
    }
}
