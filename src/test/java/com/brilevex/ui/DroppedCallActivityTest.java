package com.brilevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import telsavan.history.DroppedCallDatabase;
import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class DroppedCallActivityTest {
	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void listsStoredDroppedCalls() {
		ListView list = openWithOneStoredCall();
		assertEquals("TEST_DROP_CAUSE", ((CallInfo) list.getItemAtPosition(list.getHeaderViewsCount())).displayName);
	}

	@Test
	public void callWithoutPositionOpensNoMap() {
		ListView list = openWithOneStoredCall();
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(Res.IdRes.droppedcall_item_location).performClick();
		ViewerApplication app = V3App.app();
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(Res.StringRes.droppedcall_no_location), ShadowToast.getTextOfLatestToast());
	}

	/** Stores one dropped call without a position and opens the dropped-calls screen on it. */
	private static ListView openWithOneStoredCall() {
		ViewerApplication app = V3App.app();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
		CallInfo call = new CallInfo(System.currentTimeMillis(), false, "1");
		call.fallbackNumber = "TEST_DROP_CAUSE";
		DroppedCallDatabase db = new DroppedCallDatabase(app);
		db.insertCall(call);
		db.close();

		DroppedCallActivity a = Robolectric.buildActivity(DroppedCallActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return (ListView) a.findViewById(Res.IdRes.droppedcall_list);
	}
}
