package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class GdprActivityBinding extends ViewDataBinding {

    public final TabLayout indicator;

    public final ViewPager pager;

    protected GdprActivityBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TabLayout indicator, ViewPager pager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.indicator = indicator;
        this.pager = pager;
    }
}
