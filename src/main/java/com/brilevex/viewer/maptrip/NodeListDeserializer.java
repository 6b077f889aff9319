/*
 * Rebuilds a MapTripResults.NodeList from a JSON object with two parts: a "path" string, decoded
 * as an encoded polyline into positions, and a "data" array of per-node "type" and "strength"
 * integers. Entry i of data is paired with point i of the path. It reads the same shape that
 * NodeListSerializer writes.
 */
package com.brilevex.viewer.maptrip;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NodeListDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        MapTripResults.NodeList nodeList = new MapTripResults.NodeList();
        String paths = obj.get("path").getAsString();
        int len = paths.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        List<LatLng> points = new ArrayList<>();
        // Decode the path from the encoded polyline format
        while (index < len) {
            // Each coordinate is a run of characters. Starting the sum at 1 and taking 64 off each
            // character gives the same value as the usual 5-bit chunk sum. A character with b of
            // 31 or more means more chunks follow.
            int result = 1;
            int shift = 0;

            int      b;
            do {
                b = paths.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 31);
            // The low bit carries the sign: 5 decodes to ~2, which is -3, and 4 decodes to 2.
            // Values are deltas, so lat and lng accumulate from point to point.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            result = 1;
            shift = 0;
            do {
                b = paths.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 31);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            double latitude = (double) lat;
            Double.isNaN(latitude);
            double longitude = (double) lng;
            Double.isNaN(longitude);
            // Coordinates are integers in units of 1e-5 degrees, so 4812345 becomes 48.12345.
            points.add(new LatLng(latitude * 1e-05, longitude * 1e-05));
        }
        JsonArray data = obj.getAsJsonArray("data");
        // data must not have more entries than the path has points, or points.get throws
        // IndexOutOfBoundsException. Points beyond the last data entry are dropped.
        for (int i = 0; i < data.size(); i++) {
            JsonObject node = data.get(i).getAsJsonObject();
            nodeList.add(points.get(i), node.get("type").getAsInt(), node.get("strength").getAsInt());
        }
        return nodeList;
    }

}
