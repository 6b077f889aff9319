package com.brilevex.ui.usage;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.usage.NetworkUsageService;

import java.util.List;

import telsavan.database.HistoryDatabase;
import telsavan.model.DailyRecord;

/**
 * Loads the daily totals of the last 31 days, today's current state included, into the attached
 * Task3terActivity. A result arriving after detach is dropped.
 */
public class DayLoadTask extends AsyncTask<Void, Void, List<DailyRecord>> {

    private final BrilevexApplication app;

    private Task3terActivity activity;

    public DayLoadTask(final Task3terActivity activity) {
        this.app = (BrilevexApplication) activity.getApplication();
    }

    public void attach(final Task3terActivity activity) {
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
    protected List<DailyRecord> doInBackground(final Void... params) {
        final long now = System.currentTimeMillis();
        final HistoryDatabase db = new HistoryDatabase(this.app);
        final List<DailyRecord> days = db.queryNetworkStateTotals(this.app, now - 31 * DateUtils.DAY_IN_MILLIS, now,
                NetworkUsageService.getEventMask(this.app));
        db.close();
        return days;
    }

    @Override
    protected void onPostExecute(final List<DailyRecord> days) {
        if (this.activity == null)
            return;
        this.activity.items.clear();
        this.activity.items.addAll(days);
        this.activity.adapter.notifyDataSetChanged();
        this.activity.progressBar.setVisibility(View.GONE);
    }
}
