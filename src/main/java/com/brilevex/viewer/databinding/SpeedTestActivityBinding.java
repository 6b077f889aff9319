package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import com.brilevex.viewer.speedtest.SpeedTestDial;

public abstract class SpeedTestActivityBinding extends ViewDataBinding {

    public final SpeedTestDial resultsView;

    public final Button shareButton;

    protected SpeedTestActivityBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, SpeedTestDial resultsView, Button shareButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.resultsView = resultsView;
        this.shareButton = shareButton;
    }
}
