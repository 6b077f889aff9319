/*
 * Shows the device's recent speed tests in a list and opens a tapped one in the home activity.
 * HistoryModel owns the entry list and, as a TaskRunner, is cancelled on pause and detach and
 * finished on resume. Each resume reloads entries from SpeedTestHistoryDb into that same list
 * object, which the adapter was built on, then tells the adapter to redraw.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapters.SpeedtestHistoryAdapter;
import telsavan.res.R;
import telsavan.cache.SpeedTestHistoryDb;
import telsavan.common.BoundingBox;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.task.TaskRunner;

public class V3SpeedtestHistoryFragment extends V3BaseSherlockFragment {


	// =====================================
	// STATICS
	// =====================================

	public static V3SpeedtestHistoryFragment newInstance(Bundle args)  {
		V3SpeedtestHistoryFragment frag = new V3SpeedtestHistoryFragment();
		if (args!=null) {
			frag.setArguments(args);
		}
		return frag;
	}	



	// =====================================
	// MEMBERS
	// =====================================

	private HistoryModel history;
	
	// =====================================
	// LIFECYCLE
	// =====================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps an existing model if one is already set, so the list the adapter holds stays the
		// same object.
		if ( ! (history != null) ) {
			history = new HistoryModel();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// The page view is tracked only while the inherited released flag is set; clearing it
		// makes later starts skip tracking until something sets it again.
		if ( released ) {
			viewerApp.GA_trackPageView("/my_stats/speedtest_history");
			released = false;
		}
	}

	@Override
	public void onPause() {
		// The model's tasks are cancelled before the base pause runs.
		history.cancelAll();

		super.onPause();
	}





	@Override
	public void onResume() {
		super.onResume();
		history.finishAll();

		// Fragments create their view before resuming, so listView and adapter already exist when
		// loadSpeedtests uses them.
		loadSpeedtests((BoundingBox)null);
	}


	@Override
	public void onDetach() {

		history.cancelAll();
		super.onDetach();
	}





	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}



	// =====================================
	// GUI & EVENTS
	// =====================================	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.v3_fragment_speedtest_history, container, false);
		findViews(view);
		// setupList uses listView, so findViews must run first.
		setupList(view);
		onViewsReady();
		return view;
	}


	private ListView listView;
	private SpeedtestHistoryAdapter adapter;

	private void findViews(View v) {

		listView = (ListView) v.findViewById(R.id.speedtest_history_fragment_list);


	}

	private void setupList(View rootView) { 

		// The adapter gets the model's list itself; loadSpeedtests changes that list in place, and
		// assigning a new list to entries would leave the adapter showing the old one.
		adapter = new SpeedtestHistoryAdapter(viewerApp, history.entries);
		TextView emptyView = (TextView)rootView.findViewById(R.id.speedtest_history_empty_view);
		emptyView.setTypeface(FontManager.fontSetBSecond);
		// While the adapter is empty, the ListView hides itself and shows this text instead.
		listView.setEmptyView(emptyView);
		
		listView.setAdapter(adapter);
		// The position indexes history.entries directly, matching the adapter's rows; the host is
		// cast to V3HomeActivity, and nothing happens once the fragment is detached.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// item has been clicked
				if (V3SpeedtestHistoryFragment.this.getActivity() != null) {
					((V3HomeActivity)V3SpeedtestHistoryFragment.this.getActivity()).showSpeedTestHistory(history.entries.get(position));
				}
			}
		});
	}

	private void onViewsReady() {

	}


	
	private void loadSpeedtests(BoundingBox bbox) {
		// Clearing first makes a reload replace the rows rather than append, so repeated resumes
		// never duplicate entries.
		history.entries.clear();

		SpeedTestHistoryDb speedtestHisto = new SpeedTestHistoryDb(viewerApp);
		// Entries come from getRecent with a limit argument of 30, and the database helper is
		// closed right after the copy.
		history.entries.addAll(speedtestHisto.getRecent(30));
		speedtestHisto.close();
		// The adapter's data changed underneath it, so this call is what makes the list redraw.
		adapter.notifyDataSetChanged();
	}
	
	
	// =====================================
	// MAIN MODEL
	// =====================================	

	/** Model class holding the speedtest history shown in the list. */
	private class HistoryModel extends TaskRunner {
		
		/** The speedtest history entries shown in the list */
		List<ConsolidatedSpeedTestData> entries;

		public HistoryModel()
		{
			entries = new ArrayList<ConsolidatedSpeedTestData>();
		}
	}

}
