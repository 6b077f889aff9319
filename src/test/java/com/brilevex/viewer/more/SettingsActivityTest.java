package com.brilevex.viewer.more;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class SettingsActivityTest extends NewAppSession {
	@Test
	public void clearCacheButtonDeletesTheCachedTiles() throws Exception {
		Brilevex app = NewApp.ready();
		File tile = new File(app.getCacheDir(), "tiles/7/14/8802/5373.png");
		tile.getParentFile().mkdirs();
		assertTrue(tile.createNewFile());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.findViewById(android.R.id.list);
		assertTrue(NewApp.waitFor(() -> list.getChildCount() >= 3));
		View button = null;
		for (int i = 0; i < list.getChildCount() && button == null; i++)
			button = list.getChildAt(i).findViewById(R.id.preference_button);
		button.performClick();
		assertFalse(tile.exists());
	}
}
