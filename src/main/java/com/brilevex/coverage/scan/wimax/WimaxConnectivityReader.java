/*
 * Decides whether WiMAX is available only from ConnectivityManager's connection state, and returns
 * a placeholder WimaxInfo that carries no measurements.
 */
package com.brilevex.coverage.scan.wimax;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

public class WimaxConnectivityReader extends WimaxProvider
{
    private static final int wimaxEnabledResId = Resources.getSystem().getIdentifier("config_wimaxEnabled", "bool", "android");
    ConnectivityManager connectivityManager;
    private boolean scanning = false;

    public WimaxConnectivityReader(Context context, Callback callback)
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True only when the manager exists and the WiMAX network info is present and reports
     * connected. The first getNetworkInfo call guards the null check, and the second supplies
     * isConnected.
     */
    public boolean isAvailable()
    {
        return connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
                    && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
    }

    public WimaxInfo getInfo()
    {
        WimaxInfo info = null;

        if (isAvailable())
        {
            String SSS = "SIGNALMAP";

            // Only sss ("SIGNALMAP") and wimaxId ("NullWimax") are set here. Every other value is
            // null, and txPower and extra stay unset because this constructor does not take them.
            info = new WimaxInfo(null, null, null, null, null, null, null,
                        null,
                        null,
                        SSS, // SS
                        "NullWimax", // wimaxId
                        null // wimaxS
                        );
        }

        // Null whenever isAvailable is false.
        return info;
    }


    @Override
    public void unregisterReceivers(Context context)
    {

    }
    

    @Override
    public boolean isSupported()
    {
        return false;
    }

}
