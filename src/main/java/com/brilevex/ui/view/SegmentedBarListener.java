package com.brilevex.ui.view;

/**
 * Told when the selected segment of a SegmentedBar changes.
 */
public interface SegmentedBarListener {

	/**
	 * @param index the newly selected segment
	 * @param viaInteraction true when the user tapped it, false when set from code
	 */
	void onSegmentChanged(int index, boolean viaInteraction);
}
