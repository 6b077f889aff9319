package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ActivityLabBinding extends ViewDataBinding {

    public final FrameLayout labHost;

    protected ActivityLabBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, FrameLayout labHost) {
        super(_bindingComponent, _root, _localFieldCount);
        this.labHost = labHost;
    }
}
