/*
 * Builds a static map image URL that draws one encoded polyline path, filled and stroked with the
 * given colors, on a desaturated map.
 */
package com.brilevex.util;

import java.net.URLEncoder;

public class StaticMapUrl {

    public static enum MapType {
        roadmap,
        satellite,
        hybrid,
        terrain
    }

    public static String buildStaticMapUrl(int width, int height, int scale, MapType mapType, String fillColor, String strokeColor, String polylinePoints) {
        // Scales both sides by one ratio so the longer side becomes 640 and the aspect ratio
        // holds: 1280x720 gives ratio 0.5 and 640x360. Results are truncated, and sizes at or
        // below 640 pass unchanged.
        if (width > 640 || height > 640) {
            int max = Math.max(width, height);
            float ratio = 640F / (float) max;
            int newWidth = (int)(ratio * width);
            int newHeight = (int)(ratio * height);
            width = newWidth;
            height = newHeight;
        }

        // Only the polyline is URL-encoded, and the colors go in as given; mapType.name() yields
        // the lowercase constant name.
        return String.format("http://maps.googleapis.com/maps/api/staticmap?size=%sx%s&scale=%d&maptype=%s&path=fillcolor:%s|color:%s|enc:%s&sensor=false&style=feature:all|element:all|saturation:-50", String.valueOf(width), String.valueOf(height), scale, mapType.name(), fillColor, strokeColor, URLEncoder.encode(polylinePoints));
    }
}
