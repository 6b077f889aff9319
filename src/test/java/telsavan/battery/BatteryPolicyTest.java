package telsavan.battery;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.brilevex.V3AppSession;

import java.util.Calendar;

import org.junit.Test;

public class BatteryPolicyTest extends V3AppSession {
	private void battery(int level, int scale, int status, int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	@Test
	public void lowBatteryStopsScansAndEventsEvenWhileCharging() {
		app.getSharedPrefs().edit().putInt("min_battery_level_for_scan_new", 20).commit();
		battery(30, 200, BATTERY_STATUS_DISCHARGING, 0);
		assertEquals(15, BatteryPolicy.getBatteryMark(app, null).intValue());
		assertTrue(BatteryPolicy.isBatteryTooLow(app));
		assertFalse(BatteryPolicy.isEnabled(app));
		battery(30, 200, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
		assertTrue(BatteryPolicy.isEventsQuiet(app));
		battery(40, 200, BATTERY_STATUS_DISCHARGING, 0);
		assertFalse(BatteryPolicy.isBatteryTooLow(app));
		assertTrue(BatteryPolicy.isEnabled(app));
	}

	@Test
	public void chargingShortensWakesAndLiftsTheDrainageLimit() {
		app.getSharedPrefs().edit().putInt("LOCAL.max_drainage_combined", 0).commit();
		battery(80, 100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
		assertTrue(BatteryPolicy.useHighWakePeriod(app));
		assertFalse(BatteryPolicy.isLimitEnabled(app));
		assertTrue(BatteryPolicy.isLimitReached(app));
		assertFalse(BatteryPolicy.isEventsQuiet(app));
		battery(80, 100, BATTERY_STATUS_DISCHARGING, 0);
		assertFalse(BatteryPolicy.useHighWakePeriod(app));
		assertTrue(BatteryPolicy.isLimitEnabled(app));
		assertTrue(BatteryPolicy.isEventsQuiet(app));
	}

	@Test
	public void dischargeCountsTowardsLimitsChargingIgnored() {
		battery(80, 100, BATTERY_STATUS_DISCHARGING, 0);
		BatteryPolicy.recordBatteryDelta(app, 2);
		BatteryPolicy.recordBatteryDelta(app, -3);
		assertEquals(2, BatteryPolicy.getScreenOffDrainPercent(app));

		app.getSharedPrefs().edit().putInt("LOCAL.max_drainage_passive", 4).commit();
		BatteryPolicy.applyBatteryDelta(app, 3);
		BatteryPolicy.applyBatteryDelta(app, -3);
		assertFalse(BatteryPolicy.isBatteryBlocked(app));
		BatteryPolicy.applyBatteryDelta(app, 1);
		assertTrue(BatteryPolicy.isBatteryBlocked(app));
		BatteryPolicy.resetDrainCounters(app);
		assertFalse(BatteryPolicy.isBatteryBlocked(app));
	}

	@Test
	public void quietPeriodAndHoursOutsideTheRangesBlockPassiveScans() {
		battery(80, 100, BATTERY_STATUS_DISCHARGING, 0);
		app.getSharedPrefs().edit().putLong("brilevex.BPQTS", System.currentTimeMillis() + 60000).commit();
		assertTrue(BatteryPolicy.isBatteryBlocked(app));

		int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;	// 0 is Sunday
		app.getSharedPrefs().edit().remove("brilevex.BPQTS")
				.putString("daytimeranges_passive", tomorrow + "\u0b060\u0b060\u0b0623\u0b0659").commit();
		assertFalse(BatteryPolicy.isEnabled(app));
	}
}
