package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.EditText;

public abstract class DialogNewTripBinding extends ViewDataBinding {

    public final EditText tripName;

    protected DialogNewTripBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, EditText tripName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tripName = tripName;
    }
}
