package com.brilevex.ui.usage;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

import telsavan.database.HistoryDatabase;
import telsavan.model.CoverageRecord;

/**
 * Loads the current state and the stored states of the last 31 days, newest first, into the
 * attached Task3bisActivity. A result arriving after detach is dropped.
 */
public class UsageLoadTask extends AsyncTask<Void, Void, List<CoverageRecord>> {

    private final BrilevexApplication app;

    private Task3bisActivity activity;

    public UsageLoadTask(final Task3bisActivity activity) {
        this.app = (BrilevexApplication) activity.getApplication();
    }

    public void attach(final Task3bisActivity activity) {
        this.activity = activity;
    }

    public void detach() {
        this.activity = null;
    }

    @Override
    protected void onPreExecute() {
        if (this.activity != null)
            this.activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<CoverageRecord> doInBackground(final Void... params) {
        final long now = System.currentTimeMillis();
        final List<CoverageRecord> sessions = new ArrayList<CoverageRecord>();
        final CoverageRecord current = NetworkUsageService.loadCurrentRecord(this.app, now, UsageEvent.NOW);
        if (current != null)
            sessions.add(current);
        final HistoryDatabase db = new HistoryDatabase(this.app);
        sessions.addAll(db.queryStates(now - 31 * DateUtils.DAY_IN_MILLIS, now, false, Long.MAX_VALUE));
        db.close();
        return sessions;
    }

    @Override
    protected void onPostExecute(final List<CoverageRecord> sessions) {
        if (this.activity == null)
            return;
        this.activity.items.clear();
        this.activity.items.addAll(sessions);
        this.activity.adapter.notifyDataSetChanged();
        this.activity.progressBar.setVisibility(View.GONE);
    }
}
