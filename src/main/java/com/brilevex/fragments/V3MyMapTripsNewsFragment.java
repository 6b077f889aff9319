/*
 * Lists message-record news items for the trips tab through a NewsListAdapter built on the store's
 * list, with an empty view when there are none. Unlike the summary tab, items are loaded in
 * onCreateView rather than onResume, so the list is rebuilt only when the view is recreated.
 * onResume only finishes the store's tasks and tracks the page view after a release.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;

import java.util.ArrayList;
import java.util.List;

import telsavan.adapters.NewsListAdapter;
import telsavan.res.Res;
import telsavan.news.News;
import telsavan.news.NewsFeed;
import telsavan.task.TaskRunner;

public class V3MyMapTripsNewsFragment extends V3BaseSherlockFragment {

    private MapTripsNewsStore newsStore;

    public static V3MyMapTripsNewsFragment newInstance(Bundle parameters) {
        V3MyMapTripsNewsFragment fragment = new V3MyMapTripsNewsFragment();
        if (parameters != null) {
            fragment.setArguments(parameters);
        }
        return fragment;
    }

    private ListView listView;
    private NewsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (newsStore == null) {
            newsStore = new MapTripsNewsStore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        newsStore.finishAll();
        // released is cleared after tracking. A tab selection that calls release and then onResume
        // records one page view, and further resumes record none until the next release.
        if (released) {
            viewerApp.GA_trackPageView("/my_stats/my_trips");
            released = false;
        }
    }

    @Override
    public void onPause() {
        newsStore.cancelAll();
        super.onPause();
    }

    @Override
    public void onDetach() {
        newsStore.cancelAll();
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Res.LayoutRes.v3_fragment_my_activity_news, container, false);
        bindViews(rootView);
        setupList(rootView);
        initExtras();
        // This call must follow setupList, because reloadItems notifies the adapter created there.
        // The store already exists because onCreate ran first.
        reloadItems();
        return rootView;
    }

    private void reloadItems() {
        // The list is cleared and refilled in place, so the adapter, which was constructed with
        // this same list, needs only notifyDataSetChanged.
        newsStore.items.clear();
        newsStore.items.addAll(NewsFeed.buildMessageRecordItems(viewerApp));
        adapter.notifyDataSetChanged();
    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(Res.IdRes.mystats_news_fragment_list);
    }

    private void setupList(View rootView) {
        adapter = new NewsListAdapter((V3HomeActivity)getActivity(), newsStore.items, false);

        TextView emptyView = (TextView) rootView.findViewById(Res.IdRes.mystats_empty_view);
        emptyView.setTypeface(FontManager.bodyTypeface);

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
    }

    private void initExtras() {
    }

    private class MapTripsNewsStore extends TaskRunner {
        List<News> items = new ArrayList<News>();
    }

}
