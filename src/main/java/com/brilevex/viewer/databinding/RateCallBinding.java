package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class RateCallBinding extends ViewDataBinding {

    public final ImageView star1;

    public final ImageView star2;

    public final ImageView star3;

    public final ImageView star4;

    public final ImageView star5;

    public final TextView ratingLabel;

    public final CheckBox checkbox;

    public final Button cancelButton;

    public final Button doneButton;

    protected RateCallBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5, TextView ratingLabel, CheckBox checkbox, Button cancelButton, Button doneButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.star1 = star1;
        this.star2 = star2;
        this.star3 = star3;
        this.star4 = star4;
        this.star5 = star5;
        this.ratingLabel = ratingLabel;
        this.checkbox = checkbox;
        this.cancelButton = cancelButton;
        this.doneButton = doneButton;
    }
}
