package com.brilevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.viewer.R;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Locale;

import stubs.server.ApiServer;

/** Runs where the app's own API host reaches ApiServer: -Djdk.net.hosts.file=stubs/stubs/server/hosts, port 80. */

@RunWith(RobolectricTestRunner.class)
public class CompareActivityTest {
	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void addressAsksServerToCompare() throws Exception {
		ApiServer server = ApiServer.start(80);
		try {
			ViewerApplication app = V3App.app();
			EulaAcceptance.accept(app);
			app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
			Address address = new Address(Locale.US);
			address.setLatitude(48.85);
			address.setLongitude(2.35);
			address.setThoroughfare("Rue de Rivoli");
			address.setCountryCode("FR");
			CompareActivity compare = Robolectric.buildActivity(CompareActivity.class,
					new Intent(app, CompareActivity.class).putExtra("Location", address)).setup().get();
			assertEquals("48.85", request(server, "cs").params.get("lat"));
			// the footer tells when the results were made, as a date
			TextView footer = (TextView) compare.findViewById(R.id.compare_footer_label);
			for (int i = 0; i < 100 && footer.getText().length() == 0; i++) {
				Thread.sleep(50);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(footer.getText().toString(), footer.getText().toString().matches("Updated \\d\\d \\w+ \\d{4} \\d\\d:\\d\\d, \\d+ results, .*"));

			// the Signal tab asks for the signal-quality segment
			((TabHost) compare.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab_signal");
			assertEquals("48.85", request(server, "sq").params.get("lat"));
		} finally {
			server.stop();
		}
	}

	/** Waits for the compare request of the segment that the server received. */
	private static ApiServer.Request request(ApiServer server, String segment) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (ApiServer.Request r : server.requests)
				if (r.path.equals("/compare") && segment.equals(r.params.get("seg")))
					return r;
		}
		return null;
	}
}
