/*
 * Asks for an address and, once AddressSearchController finds one, hands it to a
 * CompareTabsFragment. The first address found is stored on the ViewerApplication, the new
 * fragment replaces the contents of compare_container, and it is then set up with that address.
 * Any failure, whether reported by the search or thrown while switching fragments, shows an error
 * overlay, which is hidden again on each resume.
 */
package com.brilevex.ui.fragment;

import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.ViewerApplication;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.List;

import telsavan.tasks.LocationSearchListener;

/**
 * Implements the compare address dialog
 */
public class CompareAddressFragment extends BaseFragment implements LocationSearchListener {

	/*****************************************************/
	/***********		ATTRIBUTES		*******************/
	/*****************************************************/

	/** Search address text field. */
	EditText addressText;
	/** Search button. */
	Button searchButton;
	/** Find around me button. */
	Button aroundButton;

	/** Error overlay. */
	View errorOverlay;
	/** Error description text. */
	private TextView errorDescriptionView;
	/** Refresh button. */
	private Button refreshButton;

	boolean searching;

	/** Address searcher. */
	AddressSearchController addressSearchController;

	/** Fragment view. */
	private View rootView;

	/*****************************************************/
	/***********		LIFECYLE		*******************/
	/*****************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance; its searchController field is what cancelSearch
		// stops.
		this.addressSearchController = new AddressSearchController(this, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is a FrameLayout; the address form is added at index 0 so it sits beneath
		// the base view's own children.
		FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		this.rootView = inflater.inflate(R.layout.fragment_compare_address, container, false);

		this.searchButton = (Button) this.rootView.findViewById(R.id.compare_search_button);
		this.aroundButton = (Button) this.rootView.findViewById(R.id.compare_around_button);
		this.addressText = (EditText) this.rootView.findViewById(R.id.compare_address_text);

		this.addressText.setOnEditorActionListener(new AddressEditorActionListener(this));
		this.searchButton.setOnClickListener(new SearchButtonListener(this));
		this.aroundButton.setOnClickListener(new AroundButtonListener(this));

		this.errorOverlay = this.rootView.findViewById(R.id.compare_address_error_overlay);
		this.errorDescriptionView = (TextView) this.errorOverlay.findViewById(R.id.compare_address_error_description);

		this.refreshButton = (Button) this.errorOverlay.findViewById(R.id.compare_address_refresh_button);
		this.refreshButton.setOnClickListener(new RetryClickListener(this));

		this.setupTypefaces();
		root.addView(this.rootView, 0);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting here means an error from a previous visit is not shown again when the user
		// returns.
		this.errorOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		this.cancelSearch();
		super.onDestroyView();
	}

	/** Cancels search. */
	final void cancelSearch() {
		// Cancels only when an inner search controller exists.
		if (this.addressSearchController.searchController != null) {
			this.addressSearchController.searchController.cancel();
		}
	}

	/** Applies regular and bold typefaces to all labels and buttons. */
	private void setupTypefaces() {
		if (this.rootView != null) {
			this.searchButton.setTypeface(Fonts.bold);
			this.aroundButton.setTypeface(Fonts.bold);

			this.addressText.setTypeface(Fonts.regular);

			((TextView) this.rootView.findViewById(R.id.compare_label_1)).setTypeface(Fonts.bold);
			((TextView) this.rootView.findViewById(R.id.compare_label_2)).setTypeface(Fonts.regular);
			((TextView) this.rootView.findViewById(R.id.compare_address_label)).setTypeface(Fonts.regular);
		}
	}

	/*****************************************************/
	/*********		ADDRESS SEARCH		***************/
	/*****************************************************/

	@Override
	public void onSearchStarted() {
		this.showProgress(false);
		this.progressText.setText(R.string.compare_searching);
	}

	@Override
	public void onAddressesFound(List addresses) {
		try {
			this.hideProgress(false);

			// Only the first address is used; an empty list shows a short toast (duration 0 is
			// Toast.LENGTH_SHORT) and leaves the form in place.
			if (addresses.size() > 0) {
				Address address = (Address) addresses.get(0);

				ViewerApplication app = (ViewerApplication) this.getActivity().getApplication();
				// Stored on the application object so the address is reachable beyond this
				// fragment.
				app.setAddress(address);

				// Replaces fragment
				this.replaceFragment(R.id.compare_container, new CompareTabsFragment(), true, "tabs");

				FragmentManager manager = this.getFragmentManager();
				// Runs the replace at once so findFragmentByTag finds the new fragment; while the
				// transaction is still pending the lookup would return null.
				manager.executePendingTransactions();

				CompareTabsFragment compareFragment = (CompareTabsFragment) manager.findFragmentByTag("tabs");
				// The tabs are set up before the address is displayed in them.
				compareFragment.setupTabs();
				compareFragment.displayAddress(address);

			} else {
				Toast.makeText(this.getActivity(), R.string.warning_no_results, 0).show();
			}
		} catch (Exception e) {
			// Any exception during the switch becomes a failure report with no message, so the
			// overlay keeps its previous description text.
			this.onSearchFailed(null);
		}
	}

	@Override
	public void onSearchFailed(String message) {
		try {
			// Throwables are discarded here, so reporting a failure never raises a further error.
			this.errorOverlay.setVisibility(View.VISIBLE);
			if (message != null) {
				this.errorDescriptionView.setText(message);
			}
			this.hideProgress(false);
		} catch (Throwable t) {
		}
	}

	/*****************************************************/
	/*******************		HELP		*****************/
	/*****************************************************/

	@Override
	protected void setupHelp() {
		this.showHelpHint(this.aroundButton, this.getActivity().getString(R.string.compare_help_searching), 7, 3, R.drawable.help_arrow_to_topright_rounded);
	}
}
