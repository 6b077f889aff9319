package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

public abstract class ActivityLegalBinding extends ViewDataBinding {

    public final TextView legalText;

    protected ActivityLegalBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView legalText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.legalText = legalText;
    }
}
