package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;
import com.brilevex.viewer.speedtest.SpeedTestDial;

public abstract class SpeedTestBinding extends ViewDataBinding {

    public final ViewFlipper flipper;

    public final SpeedTestDial dial;

    public final Button actionButton;

    public final Button restartButton;

    public final ImageButton shareButton;

    protected SpeedTestBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ViewFlipper flipper, SpeedTestDial dial, Button actionButton, Button restartButton, ImageButton shareButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flipper = flipper;
        this.dial = dial;
        this.actionButton = actionButton;
        this.restartButton = restartButton;
        this.shareButton = shareButton;
    }
}
