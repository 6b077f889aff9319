package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ListView;

public abstract class FragmentMoreBinding extends ViewDataBinding {

    public final ListView list;

    protected FragmentMoreBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ListView list) {
        super(_bindingComponent, _root, _localFieldCount);
        this.list = list;
    }
}
