/*
 * Holds three tab fragments for a comparison screen, each placing its inflated tab layout at index
 * 0 inside the FrameLayout returned by BaseFragment. SpeedTestFragment only wires a vote button
 * and records a page view. CoverageSplitFragment and SignalQualityFragment follow the same cycle:
 * onCreate builds an item list and an adapter around it, onCreateView binds views, and reloadData
 * starts or restarts a loader with the current segment. onLoadFinished then either fills the list
 * and footer or shows an error overlay. All three read the static
 * CompareTabsFragment.currentSegment, so its value when reloadData or onStart runs decides the
 * colors, the loader argument and the tracked page path.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.ui.view.LegendView;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapter.CoverageAdapter;
import telsavan.adapter.SignalQualityAdapter;
import telsavan.loader.SignalQualityLoader;
import telsavan.loaders.CompareCoverageLoader;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;

/**
 * Holder of the three tab fragment classes below.
 */
public class TabFragmentSet
{
public static class SpeedTestFragment extends BaseFragment
{
  boolean voted = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
      // The cast needs BaseFragment.onCreateView to return a FrameLayout; any other root type
      // throws ClassCastException here.
      final FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);

      final View inflated = inflater.inflate( R.layout.fragment_tab_speed, container, false);
      // Index 0 puts the tab content first in the child order, so any children BaseFragment
      // already added are drawn above it.
      root.addView(inflated, 0);

      // Vote button
      final Button voteButton = (Button)inflated.findViewById( R.id.compare_speedtest_vote_button);

      // The listener gets this fragment instance rather than being an inner anonymous class.
      voteButton.setOnClickListener(new SpeedTestVoteClickListener(this));

      return root;
  }

  @Override
  public void onStart()
  {
      super.onStart();
      // The path carries the segment number, so with currentSegment 2 the tracked page is
      // "/compare/results/speedtests/2".
      app.trackPageView("/compare/results/speedtests/" + CompareTabsFragment.currentSegment);
  }
}

/**
 * Coverage tab, driven by loader id 0 in this fragment's LoaderManager.
 */
public static class CoverageSplitFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<MapArea<CoverageCell>>
{
	private CoverageAdapter adapter;
	/**
	 * Raw list shared by reference with the adapter; onLoadFinished clears and refills it in
	 * place, so the field must never be reassigned after onCreate.
	 */
	private List items;
	
	boolean loaded = false;
	
	private LegendView legendView;
	private ListView listView;
	private TextView footerTitle, footerLabel;
	
	private TextView errorTitle;
	private TextView errorDescription;
	
	/**
	 * Polyline encoding of the last successful response; an error response leaves the previous
	 * value untouched.
	 */
	String summary;
	
	private View footerView;
	
	Button refreshButton;
	View errorOverlay;
	private Button mapButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.items = new ArrayList();
        // Creating the adapter in onCreate lets it survive view recreation, and onCreateView only
        // rebinds it to the new ListView.
        this.adapter = new CoverageAdapter(this.getActivity().getApplicationContext(), this.items);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so returning to the tab always triggers a fresh load.
        this.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
        final View inflated = inflater.inflate( R.layout.fragment_tab_coverage, container, false);
        
        this.errorOverlay = inflated.findViewById( R.id.compare_coverage_error_overlay);
        this.errorDescription = (TextView)this.errorOverlay.findViewById(R.id.compare_coverage_error_description);
        this.errorTitle = (TextView)this.errorOverlay.findViewById(R.id.compare_coverage_error_title);
        this.refreshButton = (Button)this.errorOverlay.findViewById(R.id.compare_coverage_refresh_button);
        this.refreshButton.setOnClickListener(new CoverageRefreshClickListener(this));
                    
        // Initialize the list view
        this.listView = (ListView)inflated.findViewById( android.R.id.list);
        
        // Footer
        this.footerView = inflater.inflate( R.layout.compare_footer, null);
        this.footerTitle = (TextView)this.footerView.findViewById( R.id.compare_footer_title);
        this.footerTitle.setTypeface( Fonts.typeface);
        this.footerLabel = (TextView)this.footerView.findViewById( R.id.compare_footer_label);
        this.footerLabel.setTypeface( Fonts.typeface);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        this.listView.addFooterView(this.footerView);
        
        // Bind the adapter to the list view
        this.listView.setAdapter(this.adapter);
        
        // Legend
        this.legendView = (LegendView)inflated.findViewById( R.id.compare_coverage_legend);
        
        // map button
        this.mapButton = (Button)inflated.findViewById( R.id.compare_coverage_map_button);
        // A touch listener, not a click listener, so the listener sees raw touch events.
        this.mapButton.setOnTouchListener(new CoverageMapTouchListener(this));

        ((TextView)this.legendView.findViewById( R.id.compare_legend_unknown_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_2g_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_3g_label)).setTypeface( Fonts.typeface);
        ((TextView)this.legendView.findViewById( R.id.compare_legend_no_network_label)).setTypeface( Fonts.typeface);
        
        // Tab content goes beneath the base layout's other children, as in SpeedTestFragment.
        root.addView(inflated, 0);
        return root;
    }

    @Override
    public Loader<MapArea<CoverageCell>> onCreateLoader(int id, Bundle args)
    {
        // Runs on both initLoader and restartLoader, so each reload shows the progress text again.
        showProgress( true);
        progressText.setText( R.string.compare_loading);
        // Args must carry "segment"; reloadData always supplies it, and a missing key yields 0
        // from getInt.
        return new CompareCoverageLoader(getActivity(), args.getInt("segment"));
    }

    @Override
    public void onLoadFinished(Loader<MapArea<CoverageCell>> loader, MapArea<CoverageCell> response)
    {
        this.footerLabel.setText("");
        this.items.clear();
        app.trackPageView("/compare/results/coveragesplits/" + CompareTabsFragment.currentSegment);
        // Success means a non-null response whose name is exactly "200"; a null response and every
        // other name take the error branch.
        if ((response != null) && (response.name.compareTo("200") == 0))
        {
            this.errorOverlay.setVisibility( View.GONE);
            this.items.addAll(response.entries);
            // The format string receives timestamp, size and label as its first, second and third
            // arguments.
            this.footerLabel.setText(String.format(getString( R.string.compare_footer_label), new Object[] { Long.valueOf(response.timestamp), Integer.valueOf(response.size), response.label }));

            this.summary = response.encodePolyline();
        }
        else
        {
            this.errorOverlay.setVisibility( View.VISIBLE);

            // Stores the loader id on the button (0 for this fragment) so the refresh listener can
            // read it from the view's tag.
            this.refreshButton.setTag(Integer.valueOf(loader.getId()));
            int showError = 0;
            int showTitle = 0;
            if (response != null)
            {
                // Resource names are built from the response name, so a name of "E1" looks up
                // "compare_loaders_error_E1"; getIdentifier returns 0 when no such string exists.
                showError =  getActivity().getResources().getIdentifier( "compare_loaders_error_" + response.name, "string", getActivity().getPackageName());
                showTitle =  getActivity().getResources().getIdentifier( "compare_loaders_error_titles_" + response.name, "string", getActivity().getPackageName());
            }
            // An unmatched description is blanked rather than left with text from an earlier
            // error.
            if (showError != 0){
                this.errorDescription.setText( getResources().getText(showError));
            }else{
                this.errorDescription.setText("");
            }
            
            if (showTitle != 0){
                this.errorTitle.setText( getResources().getText( showTitle));
            }else{
                // Unlike the description, a missing title falls back to a generic string instead
                // of blank.
                this.errorTitle.setText( R.string.error_title);
            }
        }
        
        // Called on both paths, so an error response also empties the visible list because items
        // was cleared above.
        this.adapter.notifyDataSetChanged();

        hideProgress( true);
    }

    @Override
    public void onLoaderReset(Loader<MapArea<CoverageCell>> loader)
    {
        // Hides progress without the animated flag used after a finished load.
        hideProgress( false);
    }

    /**
     * Applies segment colors, then loads data for CompareTabsFragment.currentSegment; it can be
     * called again to switch segments.
     */
    public void reloadData()
    {
        applyTabColors();
        Bundle args = new Bundle();
        args.putInt( "segment", CompareTabsFragment.currentSegment);

        // Start the loader, or restart it if it already exists
        LoaderManager lm = getLoaderManager();
        // The first call creates loader 0. Later calls mark the existing one changed and restart
        // it, so the new segment in args is used. forceLoad starts the load right away in both
        // cases.
        if (lm.getLoader(0) == null)
            lm.initLoader(0, args, this).forceLoad();
        else
        {
            lm.getLoader(0).onContentChanged();
            lm.restartLoader(0, args, this).forceLoad();
        }

        // Refreshes the list at once with whatever items currently holds, before the load returns.
        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * Segments 0, 1 and 2 each pick a legend setup and footer color; any other value changes
     * nothing.
     */
    public void applyTabColors(){
		switch( CompareTabsFragment.currentSegment )
		{
			case 0:
				try{
				// Each case passes a different six-flag pattern to the legend; only the flag
				// combination differs between segments.
				this.legendView.set( true, true, true, false, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_blue  ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_blue) );
				}
				catch( final NullPointerException e ){
					
				}
				
				break;
			case 1:
				try{
				
				this.legendView.set( true, false, false, true, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_violet ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_violet) );
				
				}
				catch( final NullPointerException e ){
					
				}
				
				break;
			case 2:
				try{
				
				this.legendView.set( true, false, false, false, true, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_turquoise  )  );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_turquoise   ) );
				
				}
				catch( final NullPointerException e ){
				}
				break;
				
		}
	}
}

/**
 * Signal-quality tab, using loader id 1 and reloading from onResume rather than onStart.
 */
public static class SignalQualityFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<MapArea<CoverageCell>>
{
	private ListView listView;
	private TextView footerTitle;
	private TextView footerLabel;
	private View footerView;
	private TextView errorTitle;
	private TextView errorDescription;
	private SignalQualityAdapter adapter;
	private List items;
	private LegendView legendView;
	private View emptyView;
	Button refreshButton;
	View errorOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.items = new ArrayList();
        // As in the coverage tab, the adapter keeps the same list instance that onLoadFinished
        // refills.
        this.adapter = new SignalQualityAdapter(this.getActivity().getApplicationContext(), this.items);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume runs after onCreateView, so the views used by reloadData already exist here.
        this.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);

        View inflated = inflater.inflate( R.layout.fragment_tab_signal, container, false);

        // Initialize the list view
        this.listView = (ListView)inflated.findViewById( android.R.id.list);

        // Footer
        this.footerView = inflater.inflate( R.layout.compare_footer, null);
        this.footerTitle = (TextView)this.footerView.findViewById( R.id.compare_footer_title);
        this.footerTitle.setTypeface( Fonts.typeface);
        this.footerLabel = (TextView)this.footerView.findViewById( R.id.compare_footer_label);
        this.footerLabel.setTypeface( Fonts.typeface);
        this.emptyView = inflated.findViewById( android.R.id.empty);
        this.listView.addFooterView(this.footerView);
        // With an empty adapter ListView shows emptyView instead of the list.
        this.listView.setEmptyView(this.emptyView);

        // Bind the adapter to the list view
        this.listView.setAdapter(this.adapter);

        // Legend
        this.legendView = (LegendView)inflated.findViewById( R.id.compare_signal_legend);

        // Cache the empty label and adjust the width of the empty bar
        TextView emptyLabel = (TextView)this.legendView.findViewById( R.id.compare_legend_unknown_label);
        // LayoutParams width is in pixels, so this fixed 84 is not scaled for screen density. It
        // is set before the first layout pass, so no requestLayout is needed.
        this.legendView.findViewById( R.id.legend_unknown_bar).getLayoutParams().width = 84;
        // The unknown-bar label is blanked in this tab, leaving only the bar.
        emptyLabel.setText("");

        this.errorOverlay = inflated.findViewById( R.id.compare_signal_error_overlay);
        this.errorDescription = (TextView)this.errorOverlay.findViewById(R.id.compare_signal_error_description);
        this.errorTitle = (TextView)this.errorOverlay.findViewById(R.id.compare_signal_error_title);
        this.refreshButton = (Button)this.errorOverlay.findViewById(R.id.compare_signal_refresh_button);
        this.refreshButton.setOnClickListener(new SignalRefreshClickListener(this));

        root.addView(inflated, 0);

        return root;
    }

    @Override
    public Loader<MapArea<CoverageCell>> onCreateLoader(int id, Bundle args)
    {
        showProgress( true);
        progressText.setText( R.string.compare_loading);
        // Reads "segment" from args the same way as the coverage loader.
        return new SignalQualityLoader(getActivity(), args.getInt("segment"));
    }

    @Override
    public void onLoadFinished(Loader<MapArea<CoverageCell>> loader, MapArea<CoverageCell> response)
    {
        // Clearing first means any failed load leaves the list empty once the adapter is notified.
        this.items.clear();
        this.footerLabel.setText("");

        app.trackPageView("/compare/results/signalquality/" + CompareTabsFragment.currentSegment);
        if ((response != null) && (response.name.compareTo("200") == 0))
        {
            this.errorOverlay.setVisibility( View.GONE);
            this.items.addAll(response.entries);
            this.footerLabel.setText(String.format(getString( R.string.compare_footer_label), new Object[] { Long.valueOf(response.timestamp), Integer.valueOf(response.size), response.label }));
        }
        else
        {
            this.errorOverlay.setVisibility( View.VISIBLE);
            // Tags the refresh button with this fragment's loader id, 1.
            this.refreshButton.setTag(Integer.valueOf(loader.getId()));
            int showError = 0;
            int showTitle = 0;
            if (response != null)
            {
                // Resources are looked up in the app's package. A result of 0 means not
                // found, and the text then falls back to blank or the generic title.
                showError =  getActivity().getResources().getIdentifier( "compare_loaders_error_" + response.name, "string", getActivity().getPackageName());
                showTitle =  getActivity().getResources().getIdentifier( "compare_loaders_error_titles_" + response.name, "string", getActivity().getPackageName());
            }
            if (showError != 0){
                this.errorDescription.setText( getResources().getText(showError));
            }else{
                this.errorDescription.setText("");
            }
            
            if (showTitle != 0){
                this.errorTitle.setText( getResources().getText( showTitle));
            }else{
                this.errorTitle.setText( R.string.error_title);
            }
        }
        
        // Notifies on both branches so a cleared list is redrawn even on error.
        this.adapter.notifyDataSetChanged();

        hideProgress( true);
    }

    /**
     * Leaves progress and list state untouched, unlike CoverageSplitFragment, which hides progress
     * here.
     */
    @Override
    public void onLoaderReset(Loader<MapArea<CoverageCell>> loader)
    {
    }

    public void reloadData()
    {
        applyTabColors();
        // Both views are forced visible before loading; ListView then toggles between them based
        // on adapter contents.
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putInt( "segment", CompareTabsFragment.currentSegment);

        // Start the loader, or restart it if it already exists
        LoaderManager lm = getLoaderManager();
        // Same init-or-restart sequence as the coverage tab, keyed on loader id 1.
        if (lm.getLoader(1) == null)
            lm.initLoader(1, args, this).forceLoad();
        else
        {
            lm.getLoader(1).onContentChanged();
            lm.restartLoader(1, args, this).forceLoad();
        }

        this.adapter.notifyDataSetChanged();
    }
    
    /**
     * No NullPointerException guard here, unlike the coverage tab, so it must only run after
     * onCreateView has bound legendView and the footer views.
     */
    public void applyTabColors(){
		switch( CompareTabsFragment.currentSegment )
		{
			case 0:
				// Segments 0 and 2 clear the last legend flag that the coverage tab sets.
				this.legendView.set( true, true, true, false, false, false );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_blue  ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_blue) );
				break;
			case 1:
				this.legendView.set( true, false, false, true, false, true );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_violet ) );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_violet) );
				break;
			case 2:
				this.legendView.set( true, false, false, false, true, false );
				this.footerTitle.setTextColor( getResources().getColor(R.color.tab_title_turquoise  )  );
				this.footerLabel.setTextColor( getResources().getColor(R.color.tab_title_turquoise   ) );
				break;
		}
	}
}
}
