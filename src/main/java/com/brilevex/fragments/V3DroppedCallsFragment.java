/*
 * Lists stored dropped calls. The adapter is created once in onCreate over the calls list, and
 * onResume refills that same list from DroppedCallDatabase, passing 30, then notifies the adapter.
 * When the list is empty, the empty view shows a message only if Listener2 reports the component
 * disabled, and its report button is always hidden.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.flattened.Listener2;
import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapters.CallInfoAdapter;
import telsavan.history.DroppedCallDatabase;
import telsavan.resources.R;

/**
 * Displays a list of reported dropped calls.
 */
public class V3DroppedCallsFragment extends V3BaseSherlockFragment {
    private ListView callList;
    private View rootView;
    /**
     * Refilled in place with clear and addAll instead of being replaced, and the adapter is then
     * notified of the change.
     */
    private List<CallInfo> calls = new ArrayList<CallInfo>();
    private CallInfoAdapter callAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, which runs before onCreateView, so setupList can attach it to the
        // ListView.
        callAdapter = new CallInfoAdapter(viewerApp, calls);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        DroppedCallDatabase dbHelper = new DroppedCallDatabase(viewerApp);
        calls.clear();
        calls.addAll(dbHelper.loadCalls(viewerApp, 30));
        // The page view is tracked only when the inherited released flag is set, and it is cleared
        // at once so later resumes skip tracking until it is set again.
        if (released) {
            viewerApp.GA_trackPageView("/my_stats/droppedcalls");
            released = false;
        }
        // The database helper is opened for each resume and closed after loading.
        dbHelper.close();
        callAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.v3_fragment_droppedcall_main, container, false);
        setupList();
    	applyFonts();
	    return rootView;
    }
    
    private void setupList() {
    	
	    callList = (ListView) rootView.findViewById(R.id.droppedcall_list);
        // Uses the framework empty id as the list's empty view; the ListView shows it while the
        // adapter has no rows.
        View emptyView = rootView.findViewById(android.R.id.empty);
        TextView emptyMessage = (TextView) emptyView.findViewById(R.id.dropped_call_jellybean_message);
        // The message is visible when the component is disabled and gone when it is enabled.
        if(! hasDropReporting()){
        	emptyMessage.setVisibility(View.VISIBLE);
        } else {
        	emptyMessage.setVisibility(View.GONE);
        }
        Button report = (Button) emptyView.findViewById(R.id.dropped_call_report_button);
        report.setVisibility(View.GONE);
        callList.setEmptyView(emptyView);
        callList.setAdapter(callAdapter);
    }
    
    private boolean hasDropReporting(){
    	return Listener2.isComponentEnabled(viewerApp);
    }
    
    private void applyFonts(){
    	((TextView) rootView.findViewById(R.id.droppedcall_label_1)).setTypeface(FontManager.fontSetBSecond);
    	((TextView) rootView.findViewById(R.id.droppedcall_label_2)).setTypeface(FontManager.fontSetBSecond);
    	((TextView) rootView.findViewById(R.id.droppedcall_list_title_date)).setTypeface(FontManager.fontSetBFourth);
    	((TextView) rootView.findViewById(R.id.droppedcall_list_title_couse)).setTypeface(FontManager.fontSetBFourth);
    	((TextView) rootView.findViewById(R.id.maptrip_table_info)).setTypeface(FontManager.fontSetBSecond);
    	((TextView) rootView.findViewById(R.id.dropped_call_jellybean_message)).setTypeface(FontManager.fontSetBSecond);
    }
}
