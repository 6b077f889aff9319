package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public abstract class ReportProblemBinding extends ViewDataBinding {

    public final CheckBox firstIssue;

    public final CheckBox secondIssue;

    public final CheckBox thirdIssue;

    public final CheckBox fourthIssue;

    public final CheckBox fifthIssue;

    public final Spinner locationSpinner;

    public final EditText addressInput;

    public final View pickedPlaceView;

    public final EditText phoneInput;

    public final EditText descriptionInput;

    public final CheckBox termsCheckBox;

    public final Button cancelButton;

    public final Button sendButton;

    protected ReportProblemBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, CheckBox firstIssue, CheckBox secondIssue, CheckBox thirdIssue, CheckBox fourthIssue, CheckBox fifthIssue, Spinner locationSpinner, EditText addressInput, View pickedPlaceView, EditText phoneInput, EditText descriptionInput, CheckBox termsCheckBox, Button cancelButton, Button sendButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstIssue = firstIssue;
        this.secondIssue = secondIssue;
        this.thirdIssue = thirdIssue;
        this.fourthIssue = fourthIssue;
        this.fifthIssue = fifthIssue;
        this.locationSpinner = locationSpinner;
        this.addressInput = addressInput;
        this.pickedPlaceView = pickedPlaceView;
        this.phoneInput = phoneInput;
        this.descriptionInput = descriptionInput;
        this.termsCheckBox = termsCheckBox;
        this.cancelButton = cancelButton;
        this.sendButton = sendButton;
    }
}
