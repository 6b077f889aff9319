package com.brilevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import stubs.server.ApiServer;
import com.brilevex.viewer.R;

/** The OLD speed test, opened by its intent, runs ping, download and upload against the server stand-in's targets. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void startRunsPingDownloadAndUploadAndShowsTheirResults() throws Exception {
		ApiServer server = ApiServer.start(0);
		try {
			ViewerApplication app = V3App.app();
			EulaAcceptance.accept(app);
			app.getSharedPrefs().edit().putString("st_controlserver", "127.0.0.1").putInt("st_controlport", server.controlPort())
					.putInt("cons_st_dur", 2).commit();
			SpeedTestActivity screen = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
			screen.findViewById(R.id.activity_speedtest_button_start).performClick();
			View uploaded = screen.findViewById(R.id.activity_speedtest_upload_check);
			for (int i = 0; i < 600 && uploaded.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the screen refreshes every 250 ms
			}
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_speedtest_ping_check).getVisibility());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_speedtest_download_check).getVisibility());
			assertEquals(View.VISIBLE, uploaded.getVisibility());
			assertTrue(Double.parseDouble(((TextView) screen.findViewById(R.id.activity_speedtest_download_textview)).getText().toString()) > 0);
			assertTrue(Double.parseDouble(((TextView) screen.findViewById(R.id.activity_speedtest_upload_textview)).getText().toString()) > 0);
			assertEquals(3, server.reservations.stream().filter(r -> "start".equals(r.phase)).count());
		} finally {
			server.stop();
		}
	}
}
