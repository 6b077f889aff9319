package com.brilevex.viewer.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.brilevex.viewer.R;
import com.brilevex.viewer.maptrip.MapTripResults;

/**
 * Colors of map trip nodes by signal strength.
 */
public final class NodeColors {

    private NodeColors() {
    }

    /**
     * The color resource for a node: gray without signal, else green, yellow or red by dBm.
     */
    public static int getColor(MapTripResults.Node node) {
        if (node.getSignalType() == MapTripResults.Node.SIGNAL_NONE) {
            return R.color.gray;
        }
        int dbm = node.getSignalStrength();
        if (dbm >= -85) {
            return R.color.speed_test_green;
        } else if (dbm >= -100) {
            return R.color.speed_test_yellow;
        }
        return R.color.speed_test_red;
    }

    public static int getColor(Context context, MapTripResults.Node node) {
        return ContextCompat.getColor(context, getColor(node));
    }

    public static int getNodeColor(Context context, MapTripResults.Node node) {
        return getColor(context, node);
    }
}
