/*
 * Carries one consolidated speed-test record: device and network identity, down, up and ping
 * results with their servers and stop reasons, an averaged location and an address. serialize
 * writes 29 of the fields as a tab-terminated line. parse reads back only the first 16 of those
 * positions, so the two methods must agree on that shared leading order. venueId and webNavItems
 * appear only in toString.
 */
package telsavan.model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ConsolidatedSpeedTestData implements Serializable
{

    public String origin;

    public String version;

    public String deviceId;

    /**
     * Written and parsed as a plain decimal long.
     */
    public long timestamp;

    public long runId;

    public String constituent;

    public String deviceModel;

    public String phoneModel;

    public String phoneManufacture;

    public String networkName;

    public String homeMccmnc;

    /**
     * Written as decimal; parse requires an integer here or the whole line is rejected.
     */
    public int networkType;

    public int networkSubtype;

    /**
     * Starts as NaN so that a direction never set serializes as "NaN", which Float.parseFloat
     * reads back as NaN.
     */
    public float valueDown = Float.NaN;

    public float valueUp = Float.NaN;

    public float valuePing = Float.NaN;

    public String serverUp;

    public String serverDown;

    public String serverPing;

    public String stopReasonUp;

    public String stopReasonDown;

    public String stopReasonPing;

    /**
     * Serialized after longitudeAverage, which is the reverse of the field order here; parse
     * follows the serialized order.
     */
    public double latitudeAverage;

    public double longitudeAverage;

    public int accuracyAverage;

    public String addressLocality;

    public String addressCountry;

    public String addressPostalCode;
    
    public String venueName;

    public String venueId;

    /**
     * Not written by serialize and not read by parse.
     */
    public ArrayList<WebNavigationItem> webNavItems;

    /**
     * Defaults to hiding a deviceId that differs from the given preference id.
     */
    public String serialize(String deviceIdFromPreferences)
    {
        return serialize(deviceIdFromPreferences, true);
    }

    /**
     * Each field is followed by a tab, including the last one, and a null String field is written
     * as the text "null". Positions 0 to 15 must match the indices used in parse; appending new
     * fields after stopReasonPing leaves parse unaffected.
     */
    public String serialize(String deviceIdFromPreferences, boolean hideDeviceId)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(origin).append("\t");

        sb.append(version).append("\t");

        // When a preference id is given, hideDeviceId is true and the id differs from this
        // record's, the literal text "deviceId" is written. In every other case, including
        // hideDeviceId false, the record's own deviceId is written.
        if (deviceIdFromPreferences != null && hideDeviceId && !deviceIdFromPreferences.equals(this.deviceId)) {
            sb.append("deviceId").append("\t");
        } else {
            sb.append(deviceId).append("\t");
        }

        sb.append(timestamp).append("\t");

        sb.append(runId).append("\t");

        sb.append(deviceModel).append("\t");

        sb.append(constituent).append("\t");

        sb.append(homeMccmnc).append("\t");

        sb.append(networkType).append("\t");

        sb.append(networkSubtype).append("\t");

        // Uses Float.toString, so a value of 12.5 is written as "12.5" and an unset value as
        // "NaN".
        sb.append(valueDown).append("\t");

        sb.append(valueUp).append("\t");

        // Longitude comes before latitude in the line; parse reads index 12 as longitude and index
        // 13 as latitude.
        sb.append(longitudeAverage).append("\t");

        sb.append(latitudeAverage).append("\t");

        sb.append(accuracyAverage).append("\t");

        sb.append(phoneModel).append("\t");

        sb.append(valuePing).append("\t");

        // Fields from valuePing onward are written but never read back by parse.
        sb.append(serverDown).append("\t");

        sb.append(serverUp).append("\t");

        sb.append(serverPing).append("\t");

        sb.append(phoneManufacture).append("\t");

        sb.append(networkName).append("\t");

        sb.append(addressLocality).append("\t");

        sb.append(addressCountry).append("\t");

        sb.append(addressPostalCode).append("\t");

        sb.append(venueName).append("\t");

        sb.append(stopReasonDown).append("\t");

        sb.append(stopReasonUp).append("\t");

        sb.append(stopReasonPing).append("\t");

        return sb.toString();
    }

    /**
     * Returns null rather than throwing for any line it cannot read. String.split drops trailing
     * empty strings, so the closing tab from serialize is harmless, but a line with fewer than 16
     * fields, or with a non-numeric value at a numeric index, fails.
     */
    public static ConsolidatedSpeedTestData parse(String line)
    {
        // Remains null unless every assignment below succeeds; c is only published once the whole
        // line has been read.
        ConsolidatedSpeedTestData r = null;
        ConsolidatedSpeedTestData c = new ConsolidatedSpeedTestData();
        String[] values = line.split("\t");
        // An empty line splits to a single empty string, so it yields null here without entering
        // the try block.
        if (!"".equals(values[0])) try {
            c.origin = values[0];
            c.version = values[1];
            // A hidden id comes back as the literal "deviceId", and a null id comes back as the
            // text "null".
            c.deviceId = values[2];
            c.timestamp = Long.parseLong(values[3]);
            c.runId = Long.parseLong(values[4]);
            c.deviceModel = values[5];
            c.constituent = values[6];
            c.homeMccmnc = values[7];
            c.networkType = Integer.parseInt(values[8]);
            c.networkSubtype = Integer.parseInt(values[9]);
            // A "NaN" written by serialize parses back to NaN, so an unset value survives a round
            // trip.
            c.valueDown = Float.parseFloat(values[10]);
            c.valueUp = Float.parseFloat(values[11]);
            c.longitudeAverage = Double.parseDouble(values[12]);
            c.latitudeAverage = Double.parseDouble(values[13]);
            c.accuracyAverage = Integer.parseInt(values[14]);
            // Everything after index 15 is ignored, which leaves ping, servers, stop reasons,
            // address and venue at their defaults.
            c.phoneModel = values[15];
            r = c;
        } catch (Exception e) {
            // ignore
        }
        return r;

    }

    /**
     * Lists every field, including venueId and webNavItems, which serialize leaves out.
     */
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append( "ConsolidatedSpeedTestData [origin=" ).append( origin )
                .append( ", version=" ).append( version )
                .append( ", deviceId=" ).append( deviceId )
                .append( ", timestamp=" ).append( timestamp )
                .append( ", runId=" ).append( runId )
                .append( ", deviceModel=" ).append( deviceModel )
                .append( ", phoneModel=" ).append( phoneModel )
                .append( ", constituent=" ).append( constituent )
                .append( ", home_mccmnc=" ).append( homeMccmnc )
                .append( ", networkType=" ).append( networkType )
                .append( ", networkSubtype=" ).append( networkSubtype )
                .append( ", valueDown=" ).append( valueDown )
                .append( ", valueUp=" ).append( valueUp )
                .append( ", valuePing=" ).append( valuePing )
                .append( ", serverUp=" ).append( serverUp )
                .append( ", serverDown=" ).append( serverDown )
                .append( ", serverPing=" ).append( serverPing )
                .append( ", stopReasonUp=" ).append( stopReasonUp )
                .append( ", stopReasonDown=" ).append( stopReasonDown )
                .append( ", stopReasonPing=" ).append( stopReasonPing )
                .append( ", latitudeAverage=" ).append( latitudeAverage )
                .append( ", longitudeAverage=" ).append( longitudeAverage )
                .append( ", accuracyAverage=" ).append( accuracyAverage )
                .append( ", phoneManufacture=" ).append( phoneManufacture )
                .append( ", networkName=" ).append( networkName )
                .append( ", addressLocality=" ).append( addressLocality )
                .append( ", addressCountry=" ).append( addressCountry )
                .append( ", addressPostalCode=" ).append( addressPostalCode )
                .append( ", venueName=").append(venueName)
                .append( ", venueId=" ).append( venueId )
                .append( ", webNavItems=" ).append( webNavItems )
                .append( "]" );
        return builder.toString();
    }

}
