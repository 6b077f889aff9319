package com.brilevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilevex.V3App;
import com.brilevex.common.CommonCONST.AppEnvironment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsWrapperTest {

	@Test
	public void userChoiceMarkedUntilTheUserRemovesIt() {
		PrefsWrapper prefs = V3App.app().getSharedPrefs();
		prefs.editWithoutOverride().putBoolean("allow_scans", true).commit();
		assertFalse(PrefsWrapper.hasUserOverride(prefs, "allow_scans"));
		prefs.edit().putBoolean("allow_scans", false).commit();
		assertTrue(PrefsWrapper.hasUserOverride(prefs, "allow_scans"));
		prefs.editWithoutOverride().remove("allow_scans").commit();
		assertTrue(PrefsWrapper.hasUserOverride(prefs, "allow_scans"));
		prefs.edit().remove("allow_scans").commit();
		assertFalse(PrefsWrapper.hasUserOverride(prefs, "allow_scans"));
	}

	@Test
	public void eachEnvironmentKeepsItsOwnValues() {
		android.content.SharedPreferences store = V3App.app().getSharedPreferences("env", Context.MODE_PRIVATE);
		PrefsWrapper dev = new PrefsWrapper(store, AppEnvironment.DEV, null);
		PrefsWrapper prod = new PrefsWrapper(store, AppEnvironment.PROD, null);
		dev.editWithoutOverride().putInt("port", 1).commit();
		prod.editWithoutOverride().putInt("port", 2).commit();
		assertEquals(1, dev.getInt("port", 0));
		assertEquals(2, prod.getInt("port", 0));
		assertEquals(Collections.singletonMap("port", 1), dev.getAll());
	}
}
