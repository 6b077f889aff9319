package com.brilevex.viewer.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Writes a path in the encoded polyline format (five decimals, each point relative to the one
 * before), which NodeListDeserializer reads back.
 */
public final class PathEncoder {

    private PathEncoder() {
    }

    public static String encode(List<LatLng> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
