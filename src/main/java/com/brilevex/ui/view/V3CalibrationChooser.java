/*
 * Inflates a layout holding five toggle buttons and makes them behave as a single-choice group
 * that, once a choice is made, can only be changed and not cleared. When a button becomes checked,
 * it is locked against further taps, and the previously checked button is unchecked and unlocked.
 * getClicked reports the checked button's tag. A DoneListener registered through
 * setOnDoneButtonChangeListeners is told about each new selection; before one is registered,
 * selections are not reported.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;

public class V3CalibrationChooser extends LinearLayout{
	private ToggleButton indoorButton;
	private ToggleButton undergroundButton;
	private ToggleButton outdoorCityButton;
	private ToggleButton outdoorCountryButton;
	private ToggleButton otherButton;
	/**
	 * Stays null until setOnDoneButtonChangeListeners is called, and ExclusiveCheckListener skips
	 * the notification while it is null.
	 */
	private DoneListener doneListener;

	public V3CalibrationChooser(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.v3_calibration_chooser_view, this);
		// Must follow the inflate call, because initViews finds the buttons among the children
		// that inflation just added to this view.
		initViews();
	}

	private void initViews() {
		indoorButton = (ToggleButton) findViewById(IdRes.calibration_chooser_indoor_togglebutton);
		undergroundButton = (ToggleButton) findViewById(IdRes.calibration_chooser_underground_togglebutton);
		outdoorCityButton = (ToggleButton) findViewById(IdRes.calibration_chooser_outdoor_city_togglebutton);
		outdoorCountryButton = (ToggleButton) findViewById(IdRes.calibration_chooser_outdoor_country_togglebutton);
		otherButton = (ToggleButton) findViewById(IdRes.calibration_chooser_other_togglebutton);
		
		// set typefaces
		indoorButton.setTypeface(FontManager.fontSetBSecond);
		undergroundButton.setTypeface(FontManager.fontSetBSecond);
		outdoorCityButton.setTypeface(FontManager.fontSetBSecond);
		outdoorCountryButton.setTypeface(FontManager.fontSetBSecond);
		otherButton.setTypeface(FontManager.fontSetBSecond);

		// set listeners
		indoorButton.setOnCheckedChangeListener(new ExclusiveCheckListener());
		undergroundButton.setOnCheckedChangeListener(new ExclusiveCheckListener());
		outdoorCityButton.setOnCheckedChangeListener(new ExclusiveCheckListener());
		outdoorCountryButton.setOnCheckedChangeListener(new ExclusiveCheckListener());
		otherButton.setOnCheckedChangeListener(new ExclusiveCheckListener());
	}
	
	/**
	 * Buttons are tested in a fixed order (indoor, underground, outdoor city, outdoor country,
	 * other), and the first checked one wins. The result is null when none is checked or when the
	 * checked button has no tag. A tag that is not a String throws ClassCastException.
	 */
	public String getClicked(){
		return (indoorButton.isChecked()) ? (String) indoorButton.getTag()
			   : (undergroundButton.isChecked()) ? (String) undergroundButton.getTag()
			   : (outdoorCityButton.isChecked()) ? (String) outdoorCityButton.getTag()
			   : (outdoorCountryButton.isChecked()) ? (String) outdoorCountryButton.getTag()
			   : (otherButton.isChecked()) ? (String) otherButton.getTag()
			   : null;
		
	}
	
	/**
	 * Reads the same five buttons as getClicked without touching their tags.
	 */
	private boolean hasCheckedButton(){
		return indoorButton.isChecked() ||
			   undergroundButton.isChecked() ||
			   outdoorCityButton.isChecked() ||
			   outdoorCountryButton.isChecked() ||
			   otherButton.isChecked();
		
	}
	
	public void setOnDoneButtonChangeListeners(DoneListener doneListener){
		this.doneListener = doneListener;
	}
	
	/**
	 * Each button gets its own instance, but the instances hold no state of their own; they read
	 * and change the outer view's button fields.
	 */
	private class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked){
				// Locking the newly checked button means a second tap cannot uncheck it and leave
				// the group empty.
				buttonView.setClickable(false);
				// The group keeps at most one other button checked, so the else-if chain can stop
				// at the first match. The id test skips the button that just changed. Unchecking a
				// button fires its own listener with isChecked false, which does nothing.
				if (indoorButton.isChecked() && indoorButton.getId() != buttonView.getId()){
					indoorButton.setChecked(false);
					indoorButton.setClickable(true);
				}
				else if (undergroundButton.isChecked() && undergroundButton.getId() != buttonView.getId()){
					undergroundButton.setChecked(false);
					undergroundButton.setClickable(true);
				}
				else if (outdoorCityButton.isChecked() && outdoorCityButton.getId() != buttonView.getId()){
					outdoorCityButton.setChecked(false);
					outdoorCityButton.setClickable(true);
				}
				else if (outdoorCountryButton.isChecked() && outdoorCountryButton.getId() != buttonView.getId()){
					outdoorCountryButton.setChecked(false);
					outdoorCountryButton.setClickable(true);
				}
				else if (otherButton.isChecked() && otherButton.getId() != buttonView.getId()){
					otherButton.setChecked(false);
					otherButton.setClickable(true);
				}
				// hasCheckedButton is already true here because buttonView was just checked.
				// onDone therefore fires on every new selection, including one made with
				// setChecked(true) from code.
				if (doneListener!=null && hasCheckedButton()){
					doneListener.onDone();
				}
			}
		}
	}
		
	public static interface DoneListener {
		public void onDone();
	}
	
}
