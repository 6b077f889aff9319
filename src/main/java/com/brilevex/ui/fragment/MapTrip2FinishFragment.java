/*
 * Final screen of a trip, where the user names or categorises two places, one per step, either by
 * picking a Foursquare venue or by checking a category. All choices live in a MapTripState that is
 * saved to and restored from the instance bundle under "STATE". toggleStep switches step, and
 * updateStepUi brings both view flippers, the place label and the radio group in line with that
 * state. On resume a venue search is started if no result is held yet, and on every pause the
 * search and the scan are stopped.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilevex.common.MapTripState;
import com.brilevex.common.STOP_REASON;
import com.brilevex.ui.BaseActivity;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import fi.foyt.foursquare.api.entities.CompactVenue;
import telsavan.location.LocationUpdater;
import telsavan.location.SearchLocation;
import telsavan.search.FoursquareSearchFactory;
import telsavan.search.SearchDefaults;

public class MapTrip2FinishFragment extends BaseFragment {
	public static final String TAG = MapTrip2FinishFragment.class.getSimpleName();

	/**
	 * Layouts and views
	 */
	private View layoutRoot;

	private ViewFlipper stepFlipper;

	private ViewFlipper buttonsFlipper;

	private View foursquareView;
					
	private Button nextButton;
	private Button prevButton;
	private Button skipButton;
	private Button endButton;

	private TextView placeLabel;
	
	private ImageView foursquareImage;

	private TextView ptsLabel;
	
	RadioGroup placesRadioGroup;
	
	
	/**
	 * Presenter code
	 */
	MapTripState state;
	/**
	 * Result of the venue search from onResume. It is handed to the venue list screen and kept so
	 * later resumes do not search again.
	 */
	SearchLocation venueResult;
			
	private LocationUpdater venueSearch;

	private OnClickListener nextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// next step
			toggleStep();
		}				
	};
	
	private OnClickListener prevClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			// previous step
			toggleStep();
		}			
	};
	
	private OnClickListener skipClickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			// Clears only the step 2 venue in state; the label shows the change the next time
			// updateStepUi runs.
			state.venue2 = null;
			state.venueId2 = null;
		}			
	};
	
	private OnClickListener endClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// finish		
			((BaseActivity)getActivity()).getNavigation().getMenu().selectItem(R.id.menu_coverage);	
		}
	};
	
	private OnClickListener foursquareClickListener = new OnClickListener() {			
		@Override	
		public void onClick(View v) {			
			Bundle bundle = new Bundle();
			// The venue list screen receives the search result and the current step under "VENUE"
			// and "STEP".
			bundle.putSerializable("VENUE", venueResult);
			bundle.putInt("STEP", state.step);
			
			FoursquareListFragment fragment = new FoursquareListFragment();
			fragment.setArguments(bundle);
			((BaseActivity)getActivity()).replaceFragment(fragment, true, true, true);
		}			
	};
	
	private OnCheckedChangeListener placesCheckedListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {			
			// Each change of the checked radio button is stored in state as a category code.
			state.setCategory(getSelectedCategory());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
				
		// A restored state replaces a new one. The UI is refreshed here only when the views
		// already exist; otherwise onStart does it.
		if(savedInstanceState != null) {
			state = (MapTripState)savedInstanceState.getSerializable("STATE");
			if(layoutRoot != null) {
				updateStepUi();
			}
		} else {		
			state = new MapTripState();
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start so the flippers match state.step after the view is created or
		// restored.
		updateStepUi();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("STATE", state);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout baseView = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
		layoutRoot = inflater.inflate(R.layout.fragment_map_trip_finish, container, false);

		initViews();
		initAnimations();
		applyTypefaces();
		
		// Trip length in whole minutes from the scan start to state.endTime, both in milliseconds.
		// For example, 1,830,000 ms gives 30 minutes, because integer division drops the rest.
		int tripDurationMinutes = (int) ((state.endTime - app.getScanStartTS()) / 1000L / 60L);
		// counterV and maxRetries are shown as the two point figures next to the duration.
		setPointsText(app.counterV, app.maxRetries, tripDurationMinutes);		

		baseView.addView(layoutRoot);		
		baseView.addView(helpOverlay);						
		return baseView;
	}	

	private void initViews() {
		stepFlipper = (ViewFlipper) layoutRoot.findViewById(R.id.fragment_maptrip_flipper_step);
		buttonsFlipper = (ViewFlipper) layoutRoot.findViewById(R.id.fragment_maptrip_flipper_buttons);
			
		nextButton = (Button)layoutRoot.findViewById(R.id.maptrip_finish_next_button);
		prevButton = (Button)layoutRoot.findViewById(R.id.maptrip_finish_prev_button);
		skipButton = (Button)layoutRoot.findViewById(R.id.maptrip_finish_skip_button);
		endButton = (Button)layoutRoot.findViewById(R.id.maptrip_finish_end_button);
						
		foursquareView = layoutRoot.findViewById(R.id.maptrip_finish_foursquare);
		placeLabel = (TextView)layoutRoot.findViewById(R.id.maptrip_finish_place_label);		
		foursquareImage = (ImageView)layoutRoot.findViewById(R.id.maptrip_finish_foursquare_image);		
		ptsLabel = (TextView)layoutRoot.findViewById(R.id.maptrip_finish_pts_label);
		placesRadioGroup = (RadioGroup)layoutRoot.findViewById(R.id.maptrip_places_select_radiogroup);
		
		nextButton.setOnClickListener(nextClickListener);
		prevButton.setOnClickListener(prevClickListener);
		skipButton.setOnClickListener(skipClickListener);
		endButton.setOnClickListener(endClickListener);
		foursquareView.setOnClickListener(foursquareClickListener);
	
		placesRadioGroup.setOnCheckedChangeListener(placesCheckedListener);
	}

	/**
	 * Flips between step 1 and step 2. Any other step value leaves the step flipper alone, but the
	 * buttons and the UI are still updated.
	 */
	final void toggleStep() {		
		switch(state.step) {		
			case 1:		
				stepFlipper.showNext();					
				state.step = 2;
				break;
			case 2:
				stepFlipper.showPrevious();
				state.step = 1;				
				break;
			default:
				break;
		}
		updateButtons();
		updateStepUi();
	}

	/**
	 * Toggles the buttons flipper between the step 1 and step 2 button pages; if the current page
	 * is neither, nothing changes.
	 */
	public void updateButtons() {		
		if(buttonsFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_2step_buttons))) {
			buttonsFlipper.showPrevious();
		} else if(buttonsFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_1step_buttons))) {
			buttonsFlipper.showNext();
		}
	}

	private void initAnimations() {
		stepFlipper.setInAnimation(getActivity(), android.R.anim.fade_in);
		stepFlipper.setOutAnimation(getActivity(), android.R.anim.fade_out);
		
		buttonsFlipper.setInAnimation(getActivity(), android.R.anim.fade_in);
		buttonsFlipper.setOutAnimation(getActivity(), android.R.anim.fade_out);
	}

	private void applyTypefaces() {
		((TextView)layoutRoot.findViewById(R.id.maptrip_finish_title)).setTypeface(Fonts.bold);
		((TextView)layoutRoot.findViewById(R.id.maptrip_finish_pts_label)).setTypeface(Fonts.regular);
		((TextView)layoutRoot.findViewById(R.id.maptrip_finish_info_place_label)).setTypeface(Fonts.regular);
		((TextView)layoutRoot.findViewById(R.id.maptrip_finish_place_label)).setTypeface(Fonts.regular);
		((TextView)layoutRoot.findViewById(R.id.maptrip_finish_orselect_label)).setTypeface(Fonts.regular);
		
		nextButton.setTypeface(Fonts.regular);
		prevButton.setTypeface(Fonts.regular);
		skipButton.setTypeface(Fonts.regular);
		endButton.setTypeface(Fonts.regular);
	}
		
	public void setPointsText(int points2g, int points4g, int tripDurationMinutes) {
		Spanned text = Html.fromHtml(String.format(getString(R.string.maptrip2_finish_formatcolorstring), points2g, points4g, tripDurationMinutes));
		ptsLabel.setText(text);		
	}
	
	/**
	 * For the current step, shows the chosen venue's name and hides the Foursquare image. With no
	 * venue, it checks the stored category and shows the select prompt instead. It then moves each
	 * flipper onto that step's page only if it is on the other one, so repeated calls do not flip
	 * back and forth.
	 */
	final void updateStepUi() {
		
		switch(state.step) {
			case 1:				
				// check which views to show
				if(state.venue1 != null) {
					foursquareImage.setVisibility(View.GONE);
					placeLabel.setText(((CompactVenue) state.venue1).getName());					
				} else {	
					placesRadioGroup.check(getCategoryViewId(state.category1));					
					foursquareImage.setVisibility(View.VISIBLE);
					placeLabel.setText(R.string.maptrip2_finish_select);										
				}
				if(buttonsFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_2step_buttons))) {
					buttonsFlipper.showPrevious();
				}
				if(stepFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_step2))) {					
					stepFlipper.showPrevious();	
				}				
				break;
				
			case 2:				
				if(state.venue2 != null) {
					foursquareImage.setVisibility(View.GONE);
					placeLabel.setText(((CompactVenue) state.venue2).getName());					
				} else {
					placesRadioGroup.check(getCategoryViewId(state.category2));
					foursquareImage.setVisibility(View.VISIBLE);
					placeLabel.setText(R.string.maptrip2_finish_select);					
				}
				if(buttonsFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_1step_buttons))) {
					buttonsFlipper.showNext();
				}
				if(stepFlipper.getCurrentView().equals(layoutRoot.findViewById(R.id.maptrip_step1))) {
					stepFlipper.showNext();	
				}								
				break;
		}
	}

	/**
	 * Stores the venue and its id for the current step. selection must be non-null because its id
	 * is read, and steps other than 1 or 2 are ignored.
	 */
	public void setSelectedVenue(CompactVenue selection) {
		switch(state.step) {
			case 1:
				state.venue1 = selection;
				state.venueId1 = selection.getId();
				break;

			case 2:
				state.venue2 = selection;							
				state.venueId2 = selection.getId();
			default:
				break;
		}
	}
		
	// category codes: 2 home, 4 work, 8 other, 0 none
	public int getSelectedCategory() {
		int selected = 0;
		// An unmatched id, including no checked button, leaves the result at 0.
		int selectedButton = placesRadioGroup.getCheckedRadioButtonId();
		if(R.id.maptrip_finish_home == selectedButton) {
			selected = 2;
		} else if(R.id.maptrip_finish_work == selectedButton) {
			selected = 4;
		} else if(R.id.maptrip_finish_other == selectedButton) {
			selected = 8;
		}
		return selected;
	}
	
	/**
	 * Inverse of getSelectedCategory; codes other than 2, 4 or 8, including 0, give 0.
	 */
	public int getCategoryViewId(int category) {
		int viewId = 0;
		switch(category) {
			case 2:				
				viewId = R.id.maptrip_finish_home;				
				break;
			case 4:
				viewId = R.id.maptrip_finish_work;
				break;
			case 8:
				viewId = R.id.maptrip_finish_other;
				break;
		}
		return viewId;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		app.trackPageView("/maptrip/finish");
		
		venueSearch = FoursquareSearchFactory.create(app);
		
		// Searches only while no result is held, using the default radius and the time elapsed
		// since SearchDefaults.searchStartTime. A null from the factory skips the search.
		if(venueResult == null && venueSearch != null) {				
			venueResult = venueSearch.search(SearchDefaults.defaultRadius, System.currentTimeMillis() - SearchDefaults.searchStartTime, false);
		} 	
	}
	
	@Override
	public void onPause() {
		// Stops the search started in onResume, then ends the scan with a manual reason before the
		// base class pauses.
		if(venueSearch != null) {
			venueSearch.stop();
		}

		app.stopScan(STOP_REASON.MANUAL, null);
		
		super.onPause();
	}
	
	@Override
	protected void setupHelp() {
		// Two hints: one at the Foursquare area and one at the category radio group.
		showHelpHint(foursquareView, getActivity().getString(R.string.maptrip_help_finish_categorize), 0, 2, R.drawable.help_arrow_to_bottomright_rounded);
		showHelpHint(placesRadioGroup, getActivity().getString(R.string.maptrip_help_finish_categorize2), 5, 3, R.drawable.help_arrow_to_top);
	}

}
