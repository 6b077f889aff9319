package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brilevex.ViewerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsConfigLoaderTest {

	@Test
	public void userOverrideHoldsUntilForcedAndEmptyValueRemoves() {
		ViewerApplication app = (ViewerApplication) RuntimeEnvironment.getApplication();
		PrefsWrapper prefs = app.getSharedPrefs();
		prefs.edit().putInt("st_controlport", 7).commit();	// edit() marks a user override
		prefs.editWithoutOverride().putString("gone", "x").commit();	// as config would

		PrefsConfigLoader loader = new PrefsConfigLoader(app, false);
		loader.parseLine("# comment");
		loader.parseLine("default;INT;st_controlport=9");
		loader.parseLine("default;STRING;gone=");
		loader.parseLine("a;b;c;bad=1");
		loader.markUpdated();
		assertEquals(7, prefs.getInt("st_controlport", 0));
		assertFalse(prefs.contains("gone"));

		loader = new PrefsConfigLoader(app, false);
		loader.parseLine("force;INT;st_controlport=9");
		loader.markUpdated();
		assertEquals(9, prefs.getInt("st_controlport", 0));
	}

	@Test
	public void lineWithoutTypeIsSkippedAndLaterLinesStillLoad() {
		ViewerApplication app = (ViewerApplication) RuntimeEnvironment.getApplication();
		PrefsConfigLoader loader = new PrefsConfigLoader(app, false);
		loader.parseLine("default;no_type=1");
		loader.parseLine("default;INT;after_no_type=4");
		loader.markUpdated();
		assertEquals(4, app.getSharedPrefs().getInt("after_no_type", 0));
	}
}
