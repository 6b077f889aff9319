package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.ListView;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import telsavan.history.DroppedCallDatabase;
import telsavan.prefs.DatabaseSharedPreferences;
import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class DroppedCallActivityTest {
	@After
	public void clearStatics() {
		// statics outlive the test's app: the next test gets its own prefs and its own UI launch
		ReflectionHelpers.setStaticField(DatabaseSharedPreferences.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "sharedPrefsInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "uiRunningCount", 0);
	}

	@Test
	public void listsStoredDroppedCalls() {
		ViewerApplication app = (ViewerApplication) RuntimeEnvironment.getApplication();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
		CallInfo call = new CallInfo(System.currentTimeMillis(), false, "1");
		call.fallbackNumber = "TEST_DROP_CAUSE";
		DroppedCallDatabase db = new DroppedCallDatabase(app);
		db.insertCall(call);
		db.close();

		DroppedCallActivity a = Robolectric.buildActivity(DroppedCallActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(Res.IdRes.droppedcall_list);
		assertEquals("TEST_DROP_CAUSE", ((CallInfo) list.getItemAtPosition(list.getHeaderViewsCount())).displayName);
	}
}
