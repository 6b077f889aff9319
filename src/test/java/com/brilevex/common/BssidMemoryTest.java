package com.brilevex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BssidMemoryTest {

	@Test
	public void remembersNewestBssidsAcrossSaveAndLoad() {
		ViewerApplication app = V3App.app();
		PrefsWrapper prefs = app.getSharedPrefs();
		BssidMemory memory = new BssidMemory(4);
		assertTrue(memory.add("a"));
		assertFalse(memory.add("a"));
		for (String bssid : new String[] {"b", "c", "d", "e"})
			memory.add(bssid);
		memory.save(prefs);

		memory = BssidMemory.load(prefs, app.getConfigurationDefaults());
		assertFalse(memory.isRememberedBssid("a"));	// the oldest made room for "e"
		assertTrue(memory.isRememberedBssid("b"));
		assertTrue(memory.isRememberedBssid("e"));

		// an unreadable stored value gives an empty memory of the configured size
		prefs.edit().putString("__bssid_mem", "x\u0b06b").putInt("perf_passive_b_mem_s", 2).commit();
		memory = BssidMemory.load(prefs, app.getConfigurationDefaults());
		assertFalse(memory.isRememberedBssid("b"));

		// -1 takes every bssid and remembers none
		memory = new BssidMemory(-1);
		assertTrue(memory.add("a"));
		assertTrue(memory.add("a"));
		assertFalse(memory.isRememberedBssid("a"));
	}
}
