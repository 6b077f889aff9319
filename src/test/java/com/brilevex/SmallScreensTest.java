package com.brilevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brilevex.activities.V3FMN2014ContestActivity;
import com.brilevex.ui.AskForRatingActivity;
import com.brilevex.ui.CompatibilityCheckFailedActivity;
import com.brilevex.ui.WarnAboutBackgroundActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import telsavan.cache.SpeedTestHistoryDb;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;
import telsavan.res.R;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@After
	public void clearPrefs() {
		V3App.reset();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	private static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(id)).getText().toString().toLowerCase();
	}

	@Test
	public void eachScreenOpensWithItsLayout() {
		ViewerApplication app = V3App.app();
		assertNotNull(open(LegalActivity.class, new Intent()).findViewById(R.id.legal_oss));

		TextView drain = open(MyWhatIsPassiveScanActivity.class, new Intent()).findViewById(R.id.whatispassivescan_text_batteryDrainToday_value);
		assertTrue(drain.getText().toString().endsWith(" %"));

		open(ScreenOffWarningActivity.class, app.getScreenOffWarningActivityIntent());
		assertEquals(app.getString(R.string.brilevex_screenoff_warning_title).toLowerCase(), dialogText(R.id.dialog_title_text));
		open(WarnAboutBackgroundActivity.class, new Intent());
		assertEquals(app.getString(R.string.warnaboutbackground_dialog_title).toLowerCase(), dialogText(R.id.dialog_title_text));
		open(AskForRatingActivity.class, new Intent());
		assertEquals(app.getString(R.string.askforrating_dialog_title).toLowerCase(), dialogText(R.id.dialog_title_text));

		ConsolidatedSpeedTestData st = new ConsolidatedSpeedTestData();
		st.timestamp = System.currentTimeMillis();
		st.webNavItems = new ArrayList<WebNavigationItem>();
		st.webNavItems.add(new WebNavigationItem("site", "OK", 120, 300, true));
		new SpeedTestHistoryDb(app).insertResult(st);
		TextView count = open(V3FMN2014ContestActivity.class, new Intent()).findViewById(R.id.fmn2014_contribution_count_result);
		assertEquals("1", count.getText().toString());

		TextView cause = open(CompatibilityCheckFailedActivity.class, new Intent().putExtra("cause", "no telephony"))
				.findViewById(R.id.compatibility_check_cause);
		assertEquals("no telephony", cause.getText().toString());
	}
}
