package com.brilevex.viewer.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;
import com.brilevex.viewer.database.SpeedTestDataLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeedTestFragmentTest extends NewAppSession {
	@Override
	public void startServer() throws Exception {
		super.startServer();
		server.setSdkConfig("downloadSizeMb", 1);
		server.setSdkConfig("uploadSizeMb", 1);
		server.setSdkConfig("pingCount", 3);
	}

	@Test
	public void startButtonRunsDownloadUploadPingAndSavesResults() throws Exception {
		Brilevex app = NewApp.ready();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(navigation.getMenu().getItem(1).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.speedtest_action) != null
				&& main.findViewById(R.id.speedtest_action).isEnabled()));
		main.findViewById(R.id.speedtest_action).performClick();

		assertTrue(NewApp.waitFor(() -> !new SpeedTestDataLoader(app).loadSpeedTests().isEmpty()));
		SpeedTestResults saved = new SpeedTestDataLoader(app).loadSpeedTests().get(0);
		assertEquals("Home", saved.getNetworkName());
		assertTrue(saved.getDownloadSpeed() > 0 && saved.getUploadSpeed() > 0 && saved.getPingMs() >= 0);
		assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/sdk/download")));
		assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/sdk/upload")));
	}
}
