package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void stringsAndLayoutsLoadThroughRAndRes() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Brilevex", app.getString(R.string.app_name));
		assertEquals(R.string.app_name, Res.StringRes.app_name);
		assertEquals(R.layout.toast_small, telsavan.app.R.layout.toast_small);

		LayoutInflater inflater = LayoutInflater.from(app);
		View byR = inflater.inflate(R.layout.toast_small, null);
		View byRes = inflater.inflate(Res.LayoutRes.toast_small, null);
		assertNotNull(byR.findViewById(R.id.toast_small_title));
		assertNotNull(byRes.findViewById(telsavan.resources.Res.IdRes.toast_small_content));
	}
}
