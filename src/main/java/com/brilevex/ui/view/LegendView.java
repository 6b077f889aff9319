package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brilevex.viewer.R;

/**
 * View to display the legend of the map
 *
 */
public class LegendView extends LinearLayout {

    // UI Components
    private LinearLayout unknownBar;
    private LinearLayout bar2g;
    private LinearLayout bar3g;
    private LinearLayout bar4g;
    private LinearLayout wifiBar;
    private LinearLayout noNetworkBar;

    public LegendView(Context context) {
        super(context);
        initViews(context);
    }

    public LegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Initializes UI components
     * @param ctx : the context of this view
     */
    private void initViews(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the legend layout as its child. Each id must
        // resolve to a LinearLayout or the cast fails.
        inflater.inflate(R.layout.legend, this);

        unknownBar = (LinearLayout) findViewById(R.id.legend_unknown_bar);
        bar2g = (LinearLayout) findViewById(R.id.legend_2g_bar);
        bar3g = (LinearLayout) findViewById(R.id.legend_3g_bar);
        bar4g = (LinearLayout) findViewById(R.id.legend_4g_bar);
        wifiBar = (LinearLayout) findViewById(R.id.legend_wifi_bar);
        noNetworkBar = (LinearLayout) findViewById(R.id.legend_no_network_bar);
    }

    /**
     * Shows or hide all bars depending on booleans given in paramaters
     * @param unknown : tells if the 'unknown' bar should be shown
     * @param g2 : tells if the '2g' bar should be shown
     * @param g3 : tells if the '3g' bar should be shown
     * @param g4 : tells if the '4g' bar should be shown
     * @param wifi : tells if the 'wifi' bar should be shown
     * @param noNetwork : tells if the 'no network' bar should be shown
     */
    public void set(boolean unknown, boolean g2, boolean g3, boolean g4, boolean wifi, boolean noNetwork){
        // Hidden bars use GONE rather than INVISIBLE, so the remaining bars close up with no empty
        // slots.
        if(unknown)unknownBar.setVisibility(View.VISIBLE);
        else unknownBar.setVisibility(View.GONE);
        if(g2) bar2g.setVisibility(View.VISIBLE);
        else bar2g.setVisibility(View.GONE);
        if(g3) bar3g.setVisibility(View.VISIBLE);
        else bar3g.setVisibility(View.GONE);
        if(g4) bar4g.setVisibility(View.VISIBLE);
        else bar4g.setVisibility(View.GONE);
        if(wifi) wifiBar.setVisibility(View.VISIBLE);
        else wifiBar.setVisibility(View.GONE);
        if(noNetwork) noNetworkBar.setVisibility(View.VISIBLE);
        else noNetworkBar.setVisibility(View.GONE);
    }

}
