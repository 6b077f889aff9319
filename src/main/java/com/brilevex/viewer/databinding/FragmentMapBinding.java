package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.android.gms.maps.MapView;

public abstract class FragmentMapBinding extends ViewDataBinding {

    public final Toolbar toolbar;

    public final TextView mapSearch;

    public final TabLayout tabs;

    public final MapView mapView;

    public final FloatingActionButton mapFab;

    public final LinearLayout mapLegend;

    public final LinearLayout legendContainer;

    public final ImageView legendIcon;

    public final TextView legendTitle;

    public final LinearLayout legend3gRow;

    public final TextView legend3gLabel;

    public final LinearLayout speedTestLegend;

    public final TextView legendTopCutoff;

    public final TextView legendBottomCutoff;

    public final RadioGroup speedTestGroup;

    public final RadioButton mapSpeedTestDownload;

    public final RadioButton mapSpeedTestUpload;

    public final LinearLayout bottomSheet;

    public final RecyclerView operatorList;

    public final View loadingView;

    public final View errorView;

    public final View noNetworkView;

    protected FragmentMapBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, Toolbar toolbar, TextView mapSearch, TabLayout tabs, MapView mapView, FloatingActionButton mapFab, LinearLayout mapLegend, LinearLayout legendContainer, ImageView legendIcon, TextView legendTitle, LinearLayout legend3gRow, TextView legend3gLabel, LinearLayout speedTestLegend, TextView legendTopCutoff, TextView legendBottomCutoff, RadioGroup speedTestGroup, RadioButton mapSpeedTestDownload, RadioButton mapSpeedTestUpload, LinearLayout bottomSheet, RecyclerView operatorList, View loadingView, View errorView, View noNetworkView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.mapSearch = mapSearch;
        this.tabs = tabs;
        this.mapView = mapView;
        this.mapFab = mapFab;
        this.mapLegend = mapLegend;
        this.legendContainer = legendContainer;
        this.legendIcon = legendIcon;
        this.legendTitle = legendTitle;
        this.legend3gRow = legend3gRow;
        this.legend3gLabel = legend3gLabel;
        this.speedTestLegend = speedTestLegend;
        this.legendTopCutoff = legendTopCutoff;
        this.legendBottomCutoff = legendBottomCutoff;
        this.speedTestGroup = speedTestGroup;
        this.mapSpeedTestDownload = mapSpeedTestDownload;
        this.mapSpeedTestUpload = mapSpeedTestUpload;
        this.bottomSheet = bottomSheet;
        this.operatorList = operatorList;
        this.loadingView = loadingView;
        this.errorView = errorView;
        this.noNetworkView = noNetworkView;
    }
}
