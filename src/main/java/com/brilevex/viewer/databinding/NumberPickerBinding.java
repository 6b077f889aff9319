package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.NumberPicker;

public abstract class NumberPickerBinding extends ViewDataBinding {

    public final NumberPicker picker;

    protected NumberPickerBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, NumberPicker picker) {
        super(_bindingComponent, _root, _localFieldCount);
        this.picker = picker;
    }
}
