/*
 * Two toggle buttons that act as a mutually exclusive choice between an extended and a regular
 * speed test. A shared handler keeps at most one checked: a newly checked button becomes
 * unclickable, and the other is unchecked and made clickable again. The TypeChosenListener then
 * hears whether the extended one is checked.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import telsavan.resources.Res;
import com.brilevex.util.ui.FontManager;

public class V3SpeedTestTypeChooser extends LinearLayout {

    private ToggleButton extendsButton;
    private ToggleButton regularButton;
    private TypeChosenListener typeChosenListener;

    public V3SpeedTestTypeChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Res.LayoutRes.v3_speedtest_type_chooser_view, this);
        bindViews();
    }

    private void bindViews() {
        extendsButton = (ToggleButton) findViewById(Res.IdRes.speedtest_type_chooser_extends_togglebutton);
        regularButton = (ToggleButton) findViewById(Res.IdRes.speedtest_type_chooser_regular_togglebutton);

        extendsButton.setTypeface(FontManager.fontSetASecond);
        regularButton.setTypeface(FontManager.fontSetASecond);

        extendsButton.setOnCheckedChangeListener(new CheckedChangeHandler());
        // Each button gets its own handler instance, but the handler reads both fields, so either
        // instance works for either button.
        regularButton.setOnCheckedChangeListener(new CheckedChangeHandler());
    }

    public boolean getChoosedExtendsButton() {
        return extendsButton.isChecked();
    }

    /**
     * Only checks the chosen button; the handler unchecks the other and notifies the listener if
     * one is already set.
     */
    public void setLastChoise(boolean choise) {
        if (choise) {
            extendsButton.setChecked(true);
        } else {
            regularButton.setChecked(true);
        }
    }

    public void setOnCheckedButtonChangeListeners(TypeChosenListener listener) {
        this.typeChosenListener = listener;
    }

    public interface TypeChosenListener {
        public void onTypeChosen(boolean isExtended);
    }

    private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking the other button re-enters this method with isChecked false, which is
            // ignored, so the listener hears once per choice.
            if (isChecked) {
                // Stops a tap on the checked button from unchecking it, which would leave neither
                // chosen.
                buttonView.setClickable(false);
                if (extendsButton.isChecked() && extendsButton.getId() != buttonView.getId()) {
                    extendsButton.setChecked(false);
                    extendsButton.setClickable(true);
                } else if (regularButton.isChecked() && regularButton.getId() != buttonView.getId()) {
                    regularButton.setChecked(false);
                    regularButton.setClickable(true);
                }

                if(typeChosenListener != null){
                    typeChosenListener.onTypeChosen(getChoosedExtendsButton());
                }
            }
        }
    }
}
