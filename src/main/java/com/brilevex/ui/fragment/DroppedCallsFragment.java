package com.brilevex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapters.CallInfoAdapter;
import telsavan.history.DroppedCallDatabase;

/**
 * Displays a list of known dropped calls in the application.
 */
public class DroppedCallsFragment extends BaseFragment {

	/** Root view. */
	private View rootView;

	/** List component. */
	private ListView listView;

	/** The adapter. */
	private CallInfoAdapter dropsAdapter;

	/** Stored drops. */
	private List droppedCalls = new ArrayList();

	/** Display numbers in the UI. */
	private TextView titleText;

	/**
	 * Create fragment and the list adapter.
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter wraps the droppedCalls list itself, so onResume refills that same instance
		// instead of replacing it.
		dropsAdapter = new CallInfoAdapter(getActivity(), droppedCalls);
	}

	/**
	 * Reloads the stored dropped calls and the drop counters.
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A store is opened on every resume and closed as soon as the list has been read.
		DroppedCallDatabase dcs = new DroppedCallDatabase(getActivity());
		droppedCalls.clear();
		// At most 30 entries are loaded.
		droppedCalls.addAll(dcs.loadCalls(app, 30)); // Cap at 30.
		dcs.close();

		// The adapter is notified after the list is refilled in place.
		dropsAdapter.notifyDataSetChanged();

		// Both counters default to 0 when they were never stored. The format receives total first,
		// then dropped.
		int dropped = app.getPreferences().getInt("dc_dropped", 0);
		int total = app.getPreferences().getInt("dc_total", 0);
		titleText.setText(getActivity().getString(R.string.droppedcall_count_drops, total,
		        dropped));

		app.GA_trackPageView("/droppedcalls/list");
	}

	/**
	 * Set layout and find list component.
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 *      android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_droppedcall_main,
		        container, false);
		// setupList assigns titleText, which onResume writes to; setupTypefaces looks its views up
		// separately.
		setupList();
		setupTypefaces();
		return rootView;
	}

	/**
	 * Initializes list view and adapter.
	 */
	private void setupList() {
		listView = (ListView) rootView.findViewById(R.id.droppedcall_list);

		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(LayoutInflater.from(getActivity()).inflate(
		        R.layout.droppedcall_list_footer, null));

		View emptyView = rootView.findViewById(android.R.id.empty);

		// On API 17 and above show the message, otherwise hide it.
		TextView jellybeanWarning = (TextView) emptyView.findViewById(R.id.dropped_call_jellybean_message);

		// From API 17 the jellybean message replaces the info warning; below it, the info warning
		// stays and the jellybean message is hidden.
		if (Build.VERSION.SDK_INT >= 17) { // Jellybean
			jellybeanWarning.setVisibility(View.VISIBLE);
			// Hide the info warning
			emptyView.findViewById(R.id.dropped_call_info_warning).setVisibility(View.GONE);
		} else {
			jellybeanWarning.setVisibility(View.GONE);
		}

		Button button = (Button) emptyView.findViewById(R.id.dropped_call_report_button);

		SharedPreferences p = app.getPreferences();

		// The report button is only active below API 17 while "NONWORKING" is not set.
		if (Build.VERSION.SDK_INT < 17 && !p.getBoolean("NONWORKING", false)) {
			button.setOnClickListener(new ReportClickListener(this, p, button));
		} else {
			button.setVisibility(View.GONE);
		}

		// The empty view is shown whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
		listView.setAdapter(dropsAdapter);

		titleText = (TextView) rootView.findViewById(R.id.droppedcall_list_title1);
	}

	/**
	 * Sets appropriate fonts for sections and items.
	 */
	private void setupTypefaces() {
		// droppedcall_label_1
		TextView txt = (TextView) rootView.findViewById(R.id.droppedcall_label_1);
		txt.setTypeface(Fonts.label);

		// droppedcall_list_title1
		txt = (TextView) rootView.findViewById(R.id.droppedcall_list_title1);
		txt.setTypeface(Fonts.title);

		// droppedcall_list_title2
		txt = (TextView) rootView.findViewById(R.id.droppedcall_list_title2);
		txt.setTypeface(Fonts.title);
	}
}
