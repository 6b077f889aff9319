package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class DialogMapTripErrorBinding extends ViewDataBinding {

    public final TextView message;

    public final Button dismissButton;

    protected DialogMapTripErrorBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView message, Button dismissButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.message = message;
        this.dismissButton = dismissButton;
    }
}
