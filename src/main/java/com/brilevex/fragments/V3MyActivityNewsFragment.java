/*
 * Lists the news items for the summary tab. On every onResume the store's list is refilled from
 * NewsFeed usage items followed by message items. The items are shown through a NewsListAdapter,
 * with an empty view when there are none. onCreate runs before onCreateView, so the store exists
 * when setupList hands its list to the adapter. onCreateView runs before onResume, so reloadItems
 * finds the adapter.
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

public class V3MyActivityNewsFragment extends V3BaseSherlockFragment {

    private NewsStore newsStore;

    public static V3MyActivityNewsFragment newInstance(Bundle parameters) {
        V3MyActivityNewsFragment fragment = new V3MyActivityNewsFragment();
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
            newsStore = new NewsStore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        newsStore.finishAll();
        // The page view is tracked only while released is set, and the flag is cleared right away.
        // Repeated onResume calls without a new release therefore record it only once. The host
        // pager calls release and then onResume when this tab is selected.
        if (released) {
            viewerApp.GA_trackPageView("/my_stats/summary");
            released = false;
        }
        reloadItems();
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
        return rootView;
    }

    private void reloadItems() {
        // The list is cleared and refilled in place rather than replaced, so the adapter built on
        // newsStore.items sees the new content after notifyDataSetChanged. Usage items always come
        // before message items.
        newsStore.items.clear();
        newsStore.items.addAll(NewsFeed.buildUsageItems(viewerApp));
        newsStore.items.addAll(NewsFeed.buildMessageItems(viewerApp));

        adapter.notifyDataSetChanged();
    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(Res.IdRes.mystats_news_fragment_list);
    }

    private void setupList(View rootView) {
        adapter = new NewsListAdapter((V3HomeActivity) getActivity(), newsStore.items, false);

        TextView emptyView = (TextView) rootView.findViewById(Res.IdRes.mystats_empty_view);
        emptyView.setTypeface(FontManager.bodyTypeface);

        listView.setAdapter(adapter);
        // The ListView shows this view instead of rows whenever the adapter reports zero items.
        listView.setEmptyView(emptyView);
    }

    private void initExtras() {
    }

    private class NewsStore extends TaskRunner {
        List<News> items = new ArrayList<News>();
    }
}
