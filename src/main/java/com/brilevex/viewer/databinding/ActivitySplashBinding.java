package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ActivitySplashBinding extends ViewDataBinding {

    public final ImageView logo;

    public final TextView errorText;

    protected ActivitySplashBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView logo, TextView errorText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.logo = logo;
        this.errorText = errorText;
    }
}
