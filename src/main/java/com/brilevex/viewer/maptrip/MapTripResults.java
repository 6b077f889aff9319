/*
 * Holds one map trip recording as an ActivityItem: its summary figures (duration, distance, sample
 * counts per radio type, device, operator, start and end places) and the positioned signal nodes.
 * It is built either from stored values or from a MapTripStatus, whose numbers updateFromStatus
 * copies in again while recording, turning each MapTripNode into a Node through createNode.
 * MapTripResults and Node are Parcelables that write and read their fields in matching order.
 * NodeList is the object that NodeListSerializer and NodeListDeserializer turn into a path string
 * plus a data array. Sample counts are shown through one shared formatter, with a k suffix from
 * 1000 up.
 */
package com.brilevex.viewer.maptrip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.brilevex.sdk.MapTripNode;
import com.brilevex.sdk.MapTripStatus;
import com.brilevex.viewer.R;
import com.brilevex.viewer.activity.ActivityItem;
import com.brilevex.viewer.util.NodeColors;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class stores the working data during a map trip recording and the results once it
 * is done.
 */
public class MapTripResults extends ActivityItem {

    /**
     * Shared by the three format*Samples methods and built once, at class load, with the default
     * locale. The decimal separator and grouping follow that locale, and a later locale change is
     * not picked up.
     */
    private static DecimalFormat numberFormat = (DecimalFormat) NumberFormat
            .getNumberInstance(Locale.getDefault());

    static {
        // One fraction digit at most: 12345 samples become 12.345 and print as 12.3k in an English
        // locale.
        numberFormat.setMaximumFractionDigits(1);
    }

    /**
     * Final, so the name is fixed once built; it is also what getDescription shows for this item.
     */
    private final String mapTripName;
    /**
     * These fields are overwritten by updateFromStatus while a trip records. startLocation and
     * endLocation change only through their setters, and null means not known yet.
     */
    private long durationMillis;
    private int distanceMeters;
    private String deviceModel;
    private String startLocation;
    private String endLocation;
    private String operatorName;
    private int samplesWifi;
    private int samplesLte;
    private int samplesCellular;
    private NodeList nodeList;

    /**
     * Restores a stored trip from explicit values. nodeList is kept as passed and may be null,
     * which hasNodeList then reports.
     */
    public MapTripResults(long itemId, String mapTripName, long creationTime,
                          long durationMillis, int distanceMeters, String deviceModel,
                          String startLocation, String endLocation, String operatorName,
                          int samplesWifi, int samplesLte, int samplesCellular,
                          NodeList nodeList) {
        super(itemId, creationTime);
        this.mapTripName = mapTripName;
        this.durationMillis = durationMillis;
        this.distanceMeters = distanceMeters;
        this.deviceModel = deviceModel;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.operatorName = operatorName;
        this.samplesWifi = samplesWifi;
        this.samplesLte = samplesLte;
        this.samplesCellular = samplesCellular;
        this.nodeList = nodeList;
    }

    /**
     * A map trip node holds a position on the map where a given signal has been recorded.
     * The color of the node depends on the signal type (Wi-Fi, LTE or generic
     * cellular) and on the signal strength.
     */
    public static class Node implements Parcelable {

        /**
         * Parcel.readTypedList in the outer Parcel constructor uses this to rebuild each node
         * through the private Parcel constructor.
         */
        public static final Creator<Node> CREATOR = new Creator<Node>() {
            public final Node createFromParcel(Parcel in) {
                return new Node(in);
            }

            public final Node[] newArray(int size) {
                return new Node[size];
            }
        };

        private final LatLng location;
        private final int signalType;
        private final int signalStrength;

        public Node(LatLng location, int signalType, int signalStrength) {
            this.location = location;
            this.signalType = signalType;
            this.signalStrength = signalStrength;
        }

        public final LatLng getLocation() {
            return location;
        }

        public final int getSignalType() {
            return signalType;
        }

        public final int getSignalStrength() {
            return signalStrength;
        }

        /**
         * Two nodes count as the same signal only when their types match and NodeColors.getColor
         * gives both the same color. Nodes of different types return false before any color is
         * computed. node must not be null.
         */
        public final boolean isSameSignal(Node node) {
            if (node.signalType != signalType) {
                return false;
            } else {
                return NodeColors.getColor(node) == NodeColors.getColor(this);
            }
        }

        /**
         * Prints both coordinates with exactly five fraction digits, using a DecimalFormat for the
         * default locale. A type outside the four constants adds nothing after "signal type: ".
         */
        public String toString() {
            DecimalFormat format = new DecimalFormat();
            format.setMaximumFractionDigits(5);
            format.setMinimumFractionDigits(5);
            StringBuilder out = new StringBuilder();
            out.append("Node at (");
            out.append(format.format(location.latitude));
            out.append(", ");
            out.append(format.format(location.longitude));
            out.append("), signal type: ");
            switch (signalType) {
                case Node.SIGNAL_NONE:
                    out.append("none");
                    break;
                case Node.SIGNAL_WIFI:
                    out.append("Wi-Fi");
                    break;
                case Node.SIGNAL_LTE:
                    out.append("LTE");
                    break;
                case Node.SIGNAL_CELL:
                    out.append("Cell");
                    break;
            }
            out.append(", signal strength: ");
            out.append(signalStrength);
            return out.toString();
        }


        /**
         * NodeListSerializer writes these values as "type" and NodeListDeserializer reads them
         * back as plain ints, so renumbering them changes the meaning of stored JSON. createNode
         * maps SDK sample types onto them.
         */
        public final static int SIGNAL_NONE = 0;

        public final static int SIGNAL_WIFI = 1;
        public final static int SIGNAL_LTE = 2;
        public final static int SIGNAL_CELL = 3;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here (location, type, strength) must match the reads in the private Parcel
            // constructor below.
            dest.writeParcelable(location, flags);
            dest.writeInt(signalType);
            dest.writeInt(signalStrength);
        }

        private Node(Parcel source) {
            location = source.readParcelable(LatLng.class.getClassLoader());
            signalType = source.readInt();
            signalStrength = source.readInt();
        }

    }

    /**
     * Thin wrapper around a mutable ArrayList. getNodes returns that same live list, and
     * MapTripResults also reaches the field directly, so a change made through either is seen by
     * every holder.
     */
    public static class NodeList {

        private List<Node> nodes;

        public NodeList() {
            this.nodes = new ArrayList<>();
        }

        public final void add(Node node) {
            nodes.add(node);
        }

        public final void add(LatLng location, int signalType, int signalStrength) {
            nodes.add(new Node(location, signalType, signalStrength));
        }

        public final List<Node> getNodes() {
            return nodes;
        }

    }

    public final static Parcelable.Creator<MapTripResults> CREATOR = new Parcelable.Creator<MapTripResults>() {

        public final MapTripResults createFromParcel(Parcel source) {
            return new MapTripResults(source);
        }

        public final MapTripResults[] newArray(int size) {
            return new MapTripResults[size];
        }

    };

    /**
     * Starts results for a trip in progress. The creation time is the status start time. Cellular
     * samples are the 3G and 2G counts summed, e.g. 40 + 5 gives 45. Start and end locations stay
     * null until their setters run. Every status node is converted and appended through
     * createNode.
     */
    public MapTripResults(MapTripStatus status) {
        super(status.getStartTime());
        this.mapTripName = status.getMapTripName();
        this.durationMillis = status.getDurationMillis();
        this.distanceMeters = status.getDistanceMeters();
        this.deviceModel = status.getDeviceModel();
        this.operatorName = status.getOperatorName();
        this.samplesWifi = status.getSamplesWifi();
        this.samplesLte = status.getSamplesLTE();
        this.samplesCellular = status.getSamples3G() + status.getSamples2G();
        this.nodeList = new NodeList();
        for (MapTripNode node: status.getMapTripNodes()) {
            createNode(node);
        }
    }

    /**
     * Refreshes the summary from a newer status; the name and locations are left as they are. The
     * node list is not rebuilt: the loop compares a running count of status nodes with the current
     * list size and hands only the later nodes to createNode, which appends them.
     */
    public final void updateFromStatus(MapTripStatus status) {
        this.deviceModel = status.getDeviceModel();
        this.operatorName = status.getOperatorName();
        this.samplesWifi = status.getSamplesWifi();
        this.samplesLte = status.getSamplesLTE();
        this.samplesCellular = status.getSamples3G() + status.getSamples2G();
        this.distanceMeters = status.getDistanceMeters();
        this.durationMillis = status.getDurationMillis();
        int i = 0;
        for (MapTripNode node: status.getMapTripNodes()) {
            i++;
            if (i >= nodeList.nodes.size()) {
                createNode(node);
            }
        }
    }

    /**
     * Converts an SDK node into a Node and appends it to nodeList. The node it returns is the same
     * object that was already added.
     */
    private Node createNode(MapTripNode mtNode) {
        LatLng location = new LatLng(mtNode.getLatitude(), mtNode.getLongitude());
        int signalType = Node.SIGNAL_NONE;
        // 3G and 2G both become SIGNAL_CELL, 4G becomes SIGNAL_LTE and WIFI becomes SIGNAL_WIFI;
        // any other string leaves SIGNAL_NONE. The sample type must not be null, since a switch on
        // a null String throws NullPointerException.
        switch (mtNode.getSampleType()) {
            case "3G":
                signalType = Node.SIGNAL_CELL;
                break;
            case "2G":
                signalType = Node.SIGNAL_CELL;
                break;
            case "4G":
                signalType = Node.SIGNAL_LTE;
                break;
            case "WIFI":
                signalType = Node.SIGNAL_WIFI;
                break;
        }
        // A missing dBm reading is stored as strength 0.
        int signalStrength = mtNode.getDbm() != null ? mtNode.getDbm() : 0;
        Node node = new Node(location, signalType, signalStrength);
        nodeList.add(node);
        return node;
    }

    public final void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public final void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    @Override
    public final String getDescription(Context context) {
        return mapTripName;
    }

    public final String getMapTripName() {
        return mapTripName;
    }

    public final long getDurationMillis() {
        return durationMillis;
    }

    public final int getDistanceMeters() {
        return distanceMeters;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    final boolean hasStartLocation() {
        return startLocation != null;
    }

    final boolean hasEndLocation() {
        return endLocation != null;
    }

    /**
     * Falls back to the localized unknown-location text when no start location is set.
     */
    public final String getStartLocationName(Context context) {
        if (startLocation == null) {
            return context.getString(R.string.geocoder_unknown_location);
        }
        return startLocation;
    }

    /**
     * With no end location the start name is reused, and that name itself falls back to the
     * unknown-location text. So this never returns null.
     */
    public final String getEndLocationName(Context context) {
        if (endLocation == null) {
            return getStartLocationName(context);
        }
        return endLocation;
    }

    public final String getOperatorName() {
        return operatorName;
    }

    public final int getSamplesWifi() {
        return samplesWifi;
    }

    public final int getSamplesLte() {
        return samplesLte;
    }

    public final int getSamplesCellular() {
        return samplesCellular;
    }

    /**
     * Counts below 1000 print as plain integers, so 999 gives 999. From 1000 on, the count is
     * divided by 1000 and printed with at most one decimal and a k suffix: 1000 gives 1k and 2500
     * gives 2.5k in an English locale.
     */
    public final String formatWifiSamples() {
        if (samplesWifi < 1000) {
            return samplesWifi + "";
        }
        return numberFormat.format(samplesWifi / 1000.0f) + "k";
    }

    /**
     * Same rule as formatWifiSamples, applied to the LTE count.
     */
    public final String formatLteSamples() {
        if (samplesLte < 1000) {
            return samplesLte + "";
        }
        return numberFormat.format(samplesLte / 1000.0f) + "k";
    }

    /**
     * Same rule as formatWifiSamples, applied to the combined 2G and 3G count.
     */
    public final String formatCellularSamples() {
        if (samplesCellular < 1000) {
            return samplesCellular + "";
        }
        return numberFormat.format(samplesCellular / 1000.0f) + "k";
    }

    /**
     * Returns the live list inside nodeList. It throws NullPointerException when hasNodeList is
     * false.
     */
    public final List<Node> getNodes() {
        return nodeList.nodes;
    }

    public final NodeList getNodeList() {
        return nodeList;
    }

    public final boolean hasNodeList() {
        return nodeList != null;
    }

    /**
     * Writes the superclass fields first, then this class's fields in the exact order the Parcel
     * constructor reads them. A flag byte records whether a node list exists, so a missing list
     * comes back as null, not as an empty list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mapTripName);
        dest.writeLong(durationMillis);
        dest.writeInt(distanceMeters);
        dest.writeString(startLocation);
        dest.writeString(endLocation);
        dest.writeInt(samplesWifi);
        dest.writeInt(samplesLte);
        dest.writeInt(samplesCellular);
        dest.writeByte((byte)(hasNodeList() ? (byte) 1 : (byte) 0));
        if (hasNodeList()){
            dest.writeTypedList(nodeList.nodes);
        }
    }

    /**
     * Mirrors writeToParcel step by step, so a change to one side must be made to the other. The
     * node list is rebuilt only when the flag byte is non-zero, by filling a fresh NodeList
     * through Node.CREATOR.
     */
    private MapTripResults(Parcel source){
        super(source);
        mapTripName = source.readString();
        durationMillis = source.readLong();
        distanceMeters = source.readInt();
        startLocation = source.readString();
        endLocation = source.readString();
        samplesWifi = source.readInt();
        samplesLte = source.readInt();
        samplesCellular = source.readInt();
        if (source.readByte() != 0) {
            nodeList = new NodeList();
            source.readTypedList(nodeList.nodes, Node.CREATOR);
        }
    }
}
