package com.brilevex.viewer.map;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapPageFragmentTest extends NewAppSession {
	@Test
	public void speedTabShowsTheSpeedLayerChoice() throws Exception {
		NewApp.ready();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabLayout tabs = main.findViewById(R.id.tabs);
		View speedChoice = main.findViewById(R.id.speed_test_group);
		assertEquals(View.GONE, speedChoice.getVisibility());

		((View) tabs.getTabAt(1).view).performClick();
		assertEquals(1, tabs.getSelectedTabPosition());
		assertEquals(View.VISIBLE, speedChoice.getVisibility());
		((View) tabs.getTabAt(0).view).performClick();
		assertEquals(View.GONE, speedChoice.getVisibility());
	}
}
