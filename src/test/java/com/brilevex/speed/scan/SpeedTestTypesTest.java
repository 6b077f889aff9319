package com.brilevex.speed.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.brilevex.ViewerApplication;
import com.brilevex.common.CollectTrigger;
import com.brilevex.speed.PerformanceTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTypesTest {
	private ApiServer server;
	private ViewerApplication app;
	private PerformanceTestService service;

	@Before
	public void pointAppAtServer() throws Exception {
		server = ApiServer.start(0);
		app = (ViewerApplication) RuntimeEnvironment.getApplication();
		app.setDataCollectionAllowed(true);
		app.getSharedPrefs().edit().putString("st_controlserver", "127.0.0.1").putInt("st_controlport", server.controlPort()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs one cycle of the scenario as the start button does, handing the service intents to PerformanceTestService. */
	private void runCycle(String scenario) throws Exception {
		app.getSharedPrefs().edit().putString("perf_scenario", scenario).commit();
		app.rebuildTestSchedules();
		PerformanceTestHelper.performOneTestsCycle(app, CollectTrigger.MAP);
		boolean started = false;
		for (long end = System.currentTimeMillis() + 30000; !(started && !app.isSpeedRunning()) && System.currentTimeMillis() < end; ) {
			started |= app.isSpeedRunning();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
				if (!"com.brilevex.RPT".equals(i.getAction()) && (i.getComponent() == null || !i.getComponent().getClassName().equals(PerformanceTestService.class.getName())))
					continue;
				if (service == null)
					service = Robolectric.buildService(PerformanceTestService.class, i).create().get();
				service.onStartCommand(i, 0, 1);
			}
			Thread.sleep(50);
		}
		assertFalse(app.isSpeedRunning());
	}

	@Test
	public void httpPingRandomWaitAndIcmpPingRunFromTheirScenarioLines() throws Exception {
		runCycle("http_ping\u0b06http_ping\u0b06true\u0b065\u0b063\u0b060\u0b065\u0a05"
				+ "randomwait\u0b06randomwait\u0b06true\u0b065\u0b061\u0b060\u0b061\u0a05"
				+ "icmp_ping\u0b06icmp_ping\u0b06true\u0b065\u0b063\u0b060\u0b06127.0.0.1\u0b063\u0b0656");
		assertEquals(3, app.testResults.length);
		assertNotNull(app.testResults[0]);
		assertNull(app.testResults[1]); // a random wait measures nothing
		assertNotNull(app.testResults[2]);
		assertTrue(server.requests.stream().anyMatch(r -> r.path.endsWith("/ping")));
	}
}
