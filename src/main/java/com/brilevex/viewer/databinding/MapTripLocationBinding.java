package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class MapTripLocationBinding extends ViewDataBinding {

    public final TextView message;

    public final Button actionButton;

    protected MapTripLocationBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView message, Button actionButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.message = message;
        this.actionButton = actionButton;
    }
}
