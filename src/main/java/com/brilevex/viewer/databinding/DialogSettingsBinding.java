package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class DialogSettingsBinding extends ViewDataBinding {

    public final TextView message;

    public final CheckBox dontShowAgain;

    public final Button settingsButton;

    public final Button continueButton;

    protected DialogSettingsBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView message, CheckBox dontShowAgain, Button settingsButton, Button continueButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.message = message;
        this.dontShowAgain = dontShowAgain;
        this.settingsButton = settingsButton;
        this.continueButton = continueButton;
    }
}
