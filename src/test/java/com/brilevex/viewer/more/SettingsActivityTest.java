package com.brilevex.viewer.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ListView;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

	@Test
	public void pickedRefreshIntervalIsStoredAndShown() throws Exception {
		NewApp.ready();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.findViewById(android.R.id.list);
		assertTrue(NewApp.waitFor(() -> list.getChildCount() >= 3));
		int row = row(list, "Every 1 hours");
		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.picker)).setValue(6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(settings).getInt("com.brilevex.viewer.Preferences.SyncIntervalHours", 0));
		assertTrue(NewApp.waitFor(() -> row(list, "Every 6 hours") == row));
	}

	@Test
	public void serviceNotificationOpensTheSettingsOnceThoughTheScreenTurns() throws Exception {
		Brilevex app = NewApp.ready();
		Intent tap = new Intent(app, MainActivity.class).putExtra("notificationType", "com.brilevex.sdk.BrilevexService");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertNotNull(NewApp.started(Shadows.shadowOf(main.get()), SettingsActivity.class));
		main.recreate();
		assertNull(NewApp.started(Shadows.shadowOf(main.get()), SettingsActivity.class));
	}

	/** The list row whose summary reads the text, or -1. */
	private static int row(ListView list, String summary) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(android.R.id.summary)).getText().toString().equals(summary))
				return i;
		return -1;
	}
}
