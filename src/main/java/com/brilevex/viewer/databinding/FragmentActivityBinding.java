package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public abstract class FragmentActivityBinding extends ViewDataBinding {

    public final RecyclerView list;

    public final TextView emptyView;

    protected FragmentActivityBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, RecyclerView list, TextView emptyView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.list = list;
        this.emptyView = emptyView;
    }
}
