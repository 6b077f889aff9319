package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class DoneDialogBinding extends ViewDataBinding {

    public final ImageView icon;

    public final TextView title;

    public final TextView description;

    public final Button newReportButton;

    public final Button doneButton;

    protected DoneDialogBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView icon, TextView title, TextView description, Button newReportButton, Button doneButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.newReportButton = newReportButton;
        this.doneButton = doneButton;
    }
}
