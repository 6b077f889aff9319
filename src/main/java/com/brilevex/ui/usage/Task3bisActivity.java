/*
 * Lists usage sessions in the task1 layout. onCreate binds a ListView to a UsageAdapter built over
 * the items list, onStart launches a UsageLoadTask attached to this activity, and onDestroy
 * detaches it. formatSession turns one CoverageRecord into a multi-line description: start, end
 * and duration, then network, telephony and Wi-Fi state, then battery and screen. formatDuration
 * renders milliseconds as hours, minutes and seconds.
 */
package com.brilevex.ui.usage;

import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brilevex.ui.BaseActivity;
import com.brilevex.viewer.R;

import java.util.ArrayList;

import telsavan.model.CoverageRecord;
import telsavan.format.UsageFormatter;

public class Task3bisActivity extends BaseActivity {

    ListView              listView;
    ProgressBar           progressBar;
    UsageAdapter          adapter;
    ArrayList			  items;
    UsageLoadTask         loadTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.task1);
        this.listView = (ListView) this.findViewById(R.id.list_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
        this.items = new ArrayList();
		// The adapter is built over this same list object.
		this.adapter = new UsageAdapter(this, this, this.items);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new task is created and started on every onStart, and only the latest one is kept in
        // loadTask for detaching.
        this.loadTask = new UsageLoadTask(this);
        this.loadTask.attach(this);
        this.loadTask.execute(new Void[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadTask stays null until onStart has run, so detach is only called once a task exists.
        if (this.loadTask != null)
            this.loadTask.detach();
    }

    StringBuilder formatSession(final CoverageRecord r) {
        // an end time of -1 means the session is still running
        final long sessionEnd = r.end == -1 ? System.currentTimeMillis() : r.end;
        // For a session that is still running, the duration counts up to the current time.
        final String duration = formatDuration(sessionEnd - r.start);

        final StringBuilder sb = new StringBuilder();
        // One Time object is reused for both timestamps, each formatted as year-month-day
        // hour:minute:second.
        final Time time = new Time();
        time.set(r.start);
        final String start = time.format("%Y-%m-%d %H:%M:%S");
        time.set(sessionEnd);
        final String end = time.format("%Y-%m-%d %H:%M:%S");
        sb.append("\nStart: ").append(start).append("   End: ").append(end);
        sb.append("\n      duration : ").append(duration);
        // Power-off is checked before airplane mode, and either one replaces all the network,
        // telephony and Wi-Fi lines.
        if (r.poweredOff) {
            sb.append("\n POWERED OFF");
        } else if (r.airplaneMode != 0) {
            sb.append("\n AIRPLANE MODE ON (" + r.airplaneMode + ")");
        } else {
            sb.append("\nData Bearer Status : ").append(r.detailedState).append(
                    " (" + UsageFormatter.describeDataBearer(r.detailedState, r.networkType, r.networkSubtype) + ")");
            sb.append("\nTelephony Status : ").append(UsageFormatter.describeCallState(r.telephonyState));
            sb.append("\n  => Info : ").append(
                    r.airplaneMode != 0 ? r.detailedState : UsageFormatter.describeRadio(r.radio)).append(" ")
                    .append(r.operatorName).append(" Roaming=").append(r.isRoaming)
                    .append(" inCall=").append(r.inCall);
            sb.append("\nWifi Status : ").append(UsageFormatter.describeWifiState(r.wifiState));
            // The SSID is appended only when the recorded network type is Wi-Fi.
            if (r.networkType == ConnectivityManager.TYPE_WIFI) {
                sb.append(" SSID=").append(r.ssid);
            }
        }

        // Battery and screen lines appear in every case except power-off, airplane mode included;
        // the outlet is named only while charging.
        if (!r.poweredOff) {
            sb.append("\nBattery status : ").append(
                    UsageFormatter.describeBatteryStatus(r.batteryStatus));
            if (r.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                sb.append(" Outlet : ").append(UsageFormatter.describePlugType(r.batteryPlugged));
            }
            sb.append("\nScreen Status : ").append(r.screenOn ? "ON" : "OFF");
        }
        return sb;
    }

    /**
     * Splits milliseconds with integer division and remainders: 3,725,000 ms gives 1h, leaving
     * 125,000 ms, which gives 2m, leaving 5,000 ms, which gives 5s, so the result is "1h 2m 5s";
     * leftover milliseconds are dropped.
     */
    static String formatDuration(long l) {
        final int h = (int) (l / DateUtils.HOUR_IN_MILLIS);
        l = l % DateUtils.HOUR_IN_MILLIS;
        final int m = (int) (l / DateUtils.MINUTE_IN_MILLIS);
        l = l % DateUtils.MINUTE_IN_MILLIS;
        final int s = (int) (l / DateUtils.SECOND_IN_MILLIS);
        return h + "h " + m + "m " + s + "s";
    }



}
