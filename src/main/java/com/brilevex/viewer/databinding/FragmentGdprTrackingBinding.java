package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class FragmentGdprTrackingBinding extends ViewDataBinding {

    public final TextView message;

    public final Button acceptButton;

    public final Button declineButton;

    protected FragmentGdprTrackingBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView message, Button acceptButton, Button declineButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.message = message;
        this.acceptButton = acceptButton;
        this.declineButton = declineButton;
    }
}
