package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.FrameLayout;

public abstract class ActivityMainBinding extends ViewDataBinding {

    public final FrameLayout mainFragmentHost;

    public final BottomNavigationView navigation;

    protected ActivityMainBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, FrameLayout mainFragmentHost, BottomNavigationView navigation) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mainFragmentHost = mainFragmentHost;
        this.navigation = navigation;
    }
}
