/*
 * Shows one coverage list for the tab position passed in "extra_tab". reload starts or restarts
 * loader 0, onCreateLoader shows the spinner and builds a CompareCoverageLoader for that tab, and
 * onLoadFinished passes the MapArea to handleLoadResult. That method fills the shared list and
 * footer on success, or shows an error overlay whose texts are looked up by the result name. The
 * encoded polyline it stores is read by the compare screen's map button through getNextUrl.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapters.CoverageListAdapter;
import telsavan.loaders.CompareCoverageLoader;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;
import telsavan.resources.R;

public class V3CoverageSplitFragment extends V3BaseSherlockFragment implements
LoaderManager.LoaderCallbacks {

	private ListView listView;
	private CoverageListAdapter adapter;
	private View footerView;
	private TextView footerLabel;
	private View errorOverlay;
	private TextView errorDescription;
	private TextView errorTitle;
	private Button refreshButton;
	private View progressView;

	/**
	 * Backing list owned by the adapter; it is cleared and refilled on every load result.
	 */
	private List<CoverageCell> items;
	/**
	 * Encoded polyline of the last successful load; a failed load leaves the previous value in
	 * place.
	 */
	private String nextUrl;
	private int tabIndex;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		@SuppressWarnings("unchecked")
		MapArea<CoverageCell> area = (MapArea<CoverageCell>) data;
		handleLoadResult(loader, area);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		items = new ArrayList<CoverageCell>();
		adapter = new CoverageListAdapter(viewerApp,items);
		// Get the tab index from arguments
		if (getArguments() != null) {
			tabIndex = getArguments().getInt("extra_tab");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.v3_fragment_tab_coverage, container,
				false);

		errorOverlay = rootView
		.findViewById(R.id.compare_coverage_error_overlay);
		errorDescription = (TextView) errorOverlay
		.findViewById(R.id.compare_coverage_error_description);
		errorTitle = (TextView) errorOverlay
		.findViewById(R.id.compare_coverage_error_title);
		refreshButton = (Button) errorOverlay
		.findViewById(R.id.compare_coverage_refresh_button);

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the failed loader's id and stays null until a load fails, so
				// earlier clicks do nothing; only id 0 reloads.
				if (refreshButton.getTag() != null) {
					switch ((Integer) refreshButton.getTag()) {
					case 0:
						reload();
						break;
					default:
						break;
					}
					errorOverlay.setVisibility(View.GONE);
				}
			}
		});

		progressView = rootView
		.findViewById(R.id.compare_coverage_progress_view);

		listView = (ListView) rootView.findViewById(android.R.id.list);

		// create footer and add it
		footerView = inflater.inflate(R.layout.v3_compare_footer, null);
		footerView.setVisibility(View.GONE);
		footerLabel = (TextView) footerView
		.findViewById(R.id.compare_footer_label);
		footerLabel.setTypeface(FontManager.fontSetBSecond);
		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		// The spinner stays visible until the first load result arrives.
		showLoading();
		return rootView;
	}

	private void showLoading() {
		progressView.setVisibility(View.VISIBLE);
		errorOverlay.setVisibility(View.GONE);
	}

	private void hideLoading() {
		progressView.setVisibility(View.GONE);
	}

	@Override
	public Loader<MapArea<CoverageCell>> onCreateLoader(int id, Bundle args) {
		showLoading();
		return new CompareCoverageLoader(getActivity(),tabIndex);
	}

	public void handleLoadResult(Loader<MapArea<CoverageCell>> loader, MapArea<CoverageCell> result) {

		footerView.setVisibility(View.GONE);
		footerLabel.setText("");
		items.clear();

		// Success only when the result name is exactly "200"; a null result is also treated as an
		// error.
		if (result == null || result.name.compareTo("200") != 0) {
			errorOverlay.setVisibility(View.VISIBLE);
			refreshButton.setTag(Integer.valueOf(loader.getId()));
			int descriptionId = 0;
			int titleId = 0;
			if (result != null) {
				// Resource names come from the result name: a name of 503 looks up
				// compare_loaders_error_503 and compare_loaders_error_titles_503, and 0 means no
				// such string exists.
				descriptionId = viewerApp.getResources().getIdentifier(
						"compare_loaders_error_" + result.name, "string",
						viewerApp.getPackageName());
				titleId = viewerApp.getResources()
				.getIdentifier(
						"compare_loaders_error_titles_" + result.name,
						"string", viewerApp.getPackageName());
			}

			if (descriptionId != 0) {
				errorDescription.setText(viewerApp.getResources().getText(
						descriptionId));
			} else {
				errorDescription.setText("");
			}
			if (titleId != 0) {
				errorTitle.setText(viewerApp.getResources().getText(
						titleId));
			} else {
				// An unknown name falls back to the generic error title and an empty description.
				errorTitle.setText(R.string.error_title);
			}
		} else {
			errorOverlay.setVisibility(View.GONE);
			items.addAll(result.entries);
			// Fills the footer from the result's timestamp, size and label through a format
			// string.
			footerLabel.setText(formatAppString(R.string.compare_footer_label, result.timestamp, result.size, result.label));
			nextUrl = result.encodePolyline();
			footerView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		hideLoading();
	}

	@Override
	public void onLoaderReset(Loader loader) {
		hideLoading();
	}

	public void reload() {
		LoaderManager loaderManager = getLoaderManager();
		Loader<MapArea<CoverageCell>> loader = loaderManager.getLoader(0);
		// The first call creates loader 0 with this as callbacks; later calls restart it.
		// forceLoad starts fetching in both cases.
		if (loader == null) {
			loader = loaderManager.initLoader(0, null, this);
			loader.forceLoad();
		} else {
			loaderManager.getLoader(0).onContentChanged();
			loader = loaderManager.restartLoader(0, null, this);
			loader.forceLoad();
		}
		adapter.notifyDataSetChanged();
	}

	public String getNextUrl() {
		return nextUrl;
	}
}
