package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brilevex.viewer.maptrip.StopButton;
import com.google.android.gms.maps.MapView;

public abstract class MapTripBinding extends ViewDataBinding {

    public final TextView tripName;

    public final TextView date;

    public final TextView duration;

    public final TextView distance;

    public final TextView samples;

    public final TextView cellularSamples;

    public final TextView lteSamples;

    public final TextView wifiSamples;

    public final TextView deviceModelLabel;

    public final TextView deviceModel;

    public final TextView startLocation;

    public final TextView endLocation;

    public final MapView mapView;

    public final LinearLayout stopLayout;

    public final Chronometer chronometer;

    public final StopButton stopButton;

    public final LinearLayout resultsLayout;

    public final TextView tripDate;

    public final TextView tripDuration;

    public final TextView tripDistance;

    public final TextView samplesSource;

    public final LinearLayout newTripLayout;

    public final Button newTripButton;

    protected MapTripBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView tripName, TextView date, TextView duration, TextView distance, TextView samples, TextView cellularSamples, TextView lteSamples, TextView wifiSamples, TextView deviceModelLabel, TextView deviceModel, TextView startLocation, TextView endLocation, MapView mapView, LinearLayout stopLayout, Chronometer chronometer, StopButton stopButton, LinearLayout resultsLayout, TextView tripDate, TextView tripDuration, TextView tripDistance, TextView samplesSource, LinearLayout newTripLayout, Button newTripButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tripName = tripName;
        this.date = date;
        this.duration = duration;
        this.distance = distance;
        this.samples = samples;
        this.cellularSamples = cellularSamples;
        this.lteSamples = lteSamples;
        this.wifiSamples = wifiSamples;
        this.deviceModelLabel = deviceModelLabel;
        this.deviceModel = deviceModel;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.mapView = mapView;
        this.stopLayout = stopLayout;
        this.chronometer = chronometer;
        this.stopButton = stopButton;
        this.resultsLayout = resultsLayout;
        this.tripDate = tripDate;
        this.tripDuration = tripDuration;
        this.tripDistance = tripDistance;
        this.samplesSource = samplesSource;
        this.newTripLayout = newTripLayout;
        this.newTripButton = newTripButton;
    }
}
