package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

public abstract class FragmentMapTripBinding extends ViewDataBinding {

    public final ViewFlipper viewFlipper;

    public final FrameLayout tripLayout;

    public final MapTripLocationBinding onboarding;

    public final MapTripSplashBinding idle;

    public final MapTripBinding tripContent;

    protected FragmentMapTripBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ViewFlipper viewFlipper, FrameLayout tripLayout, MapTripLocationBinding onboarding, MapTripSplashBinding idle, MapTripBinding tripContent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.viewFlipper = viewFlipper;
        this.tripLayout = tripLayout;
        this.onboarding = onboarding;
        this.idle = idle;
        this.tripContent = tripContent;
    }
}
