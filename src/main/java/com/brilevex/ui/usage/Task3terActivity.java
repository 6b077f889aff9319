/*
 * Lists per-day usage in the task1 layout. onCreate binds a ListView to a DayAdapter built over
 * the items list, onStart runs a DayLoadTask attached to this activity, and onDestroy detaches it.
 * formatDay turns one DailyRecord into text: the day and its total duration, then the data bearer,
 * telephony, SIM, operator and Wi-Fi state from its coverage record, then screen and battery.
 */
package com.brilevex.ui.usage;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brilevex.ui.BaseActivity;
import com.brilevex.viewer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import telsavan.model.DailyRecord;
import telsavan.format.UsageFormatter;

public class Task3terActivity extends BaseActivity {

    ListView              listView;
    ProgressBar           progressBar;
    DayAdapter            adapter;
    ArrayList			  items;
    DayLoadTask           loadTask;

    SimpleDateFormat      dayFormat;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.task1);

        this.dayFormat = new SimpleDateFormat("yyyy-MM-dd");

        this.listView = (ListView) this.findViewById(R.id.list_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressbar);

        this.items = new ArrayList();
		this.adapter = new DayAdapter(this, this, this.items);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart starts a fresh task, and only the last one is held for detaching.
        this.loadTask = new DayLoadTask(this);
        this.loadTask.attach(this);
        this.loadTask.execute(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null)
            this.loadTask.detach();
    }

    /**
     * Builds the description of one day from its duration and the state held in dr.coverage,
     * which must not be null.
     */
    StringBuilder formatDay(final DailyRecord dr) {
        final long l = dr.duration;
        // The hour, minute and second split is done inline with 3,600,000, 60,000 and 1,000 ms
        // units: 5,430,000 ms gives 1 hour, then 1,830,000 ms left gives 30 minutes, then 30,000
        // ms gives 30 seconds, so the result is "1h 30m 30s".
        final String duration = (int) (l / 3600000L) + "h " + (int) (l % 3600000L / 60000L) + "m "
                + (int) (l % 60000L / 1000L) + "s";
        final StringBuilder sb = new StringBuilder();
        sb.append("Day:").append(dr.day).append(" Duration: ").append(duration);

        // A powered-off day reports only that line after the header. Airplane mode replaces the
        // network block but still gets the screen and battery lines below.
        if (dr.coverage.poweredOff) {
            sb.append("\n POWERED OFF");
        } else if (dr.coverage.airplaneMode != 0) {
            sb.append("\n AIRPLANE MODE ON (" + dr.coverage.airplaneMode + ")");
        } else {
            sb.append("\nData Bearer: ").append(
                    UsageFormatter.describeDataBearer(dr.coverage.detailedState, dr.coverage.networkType,
                            dr.coverage.networkSubtype)).append("\nTelephony: State=").append(
                    UsageFormatter.describeCallState(dr.coverage.telephonyState)).append(" Radio=").append(
                    UsageFormatter.describeRadio(dr.coverage.radio)).append("\n Sim=").append(
                    dr.coverage.simMccmnc).append(" mccmnc=").append(dr.coverage.mccmnc).append(
                    "\n Operator= ").append(dr.coverage.operatorName).append("\n Sim=")
                    .append(UsageFormatter.describeSimState(dr.coverage.simState)).append(" isRoaming=")
                    .append(dr.coverage.isRoaming).append(" inCall=").append(dr.coverage.inCall).append(
                    "\nWifi: ").append(UsageFormatter.describeWifiState(dr.coverage.wifiState)).append(" ")
                    .append(dr.coverage.ssid == null ? "" : dr.coverage.ssid);

        }

        if (!dr.coverage.poweredOff) {
            // The battery text comes from one formatter call that takes both the status and the
            // plug type.
            sb.append("\nScreen: ").append(dr.coverage.screenOn ? "ON" : "OFF")
                    .append("\nBattery: ").append(
                            UsageFormatter.describeBattery(dr.coverage.batteryStatus, dr.coverage.batteryPlugged));
        }
        return sb;

    }



}
