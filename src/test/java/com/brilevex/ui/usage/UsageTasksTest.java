package com.brilevex.ui.usage;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.ui.eula.EulaAcceptance;
import com.brilevex.usage.UsageEvent;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import telsavan.database.HistoryDatabase;
import telsavan.res.Res;
import telsavan.model.CoverageRecord;

@RunWith(RobolectricTestRunner.class)
public class UsageTasksTest {
	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Before
	public void storeOnePoweredOffState() {
		ViewerApplication app = V3App.app();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
		long now = System.currentTimeMillis();
		HistoryDatabase db = new HistoryDatabase(app);
		db.insertState(new CoverageRecord(0L, -1L, 0, now - 3600000L, now - 60000L, UsageEvent.POWEROFF,
				UsageEvent.BOOT, DetailedState.DISCONNECTED, true, 0, 0, 0, 0, "", "", "", "", "", false, false,
				false, 0, 0, 0, false, 0, 0, 0), -1L);
		db.close();
	}

	private static String waitForRows(android.app.Activity a) throws InterruptedException {
		ListView list = (ListView) a.findViewById(Res.IdRes.list_view);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.append(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText()).append('\n');
		}
		return texts.toString();
	}

	@Test
	public void sessionsListShowsStoredState() throws Exception {
		String rows = waitForRows(Robolectric.buildActivity(Task3bisActivity.class).setup().get());
		assertTrue(rows, rows.contains("POWERED OFF"));
	}

	@Test
	public void daysListShowsStoredDay() throws Exception {
		String rows = waitForRows(Robolectric.buildActivity(Task3terActivity.class).setup().get());
		assertTrue(rows, rows.contains("POWERED OFF"));
	}

	@Test
	public void storedStateSurvivesUpgradeFromVersion11() throws Exception {
		SQLiteDatabase old = SQLiteDatabase.openDatabase(V3App.app().getDatabasePath("nuh1.db").getPath(), null, 0);
		old.execSQL("ALTER TABLE History DROP COLUMN bssid");
		old.setVersion(11);
		old.close();
		String rows = waitForRows(Robolectric.buildActivity(Task3bisActivity.class).setup().get());
		assertTrue(rows, rows.contains("POWERED OFF"));
	}
}
