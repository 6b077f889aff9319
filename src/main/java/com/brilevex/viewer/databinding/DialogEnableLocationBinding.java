package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class DialogEnableLocationBinding extends ViewDataBinding {

    public final TextView message;

    public final Button dismissButton;

    public final Button settingsButton;

    protected DialogEnableLocationBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView message, Button dismissButton, Button settingsButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.message = message;
        this.dismissButton = dismissButton;
        this.settingsButton = settingsButton;
    }
}
