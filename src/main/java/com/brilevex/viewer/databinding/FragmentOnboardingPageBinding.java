package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class FragmentOnboardingPageBinding extends ViewDataBinding {

    public final ImageView image;

    public final TextView title;

    public final TextView text;

    protected FragmentOnboardingPageBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView image, TextView title, TextView text) {
        super(_bindingComponent, _root, _localFieldCount);
        this.image = image;
        this.title = title;
        this.text = text;
    }
}
