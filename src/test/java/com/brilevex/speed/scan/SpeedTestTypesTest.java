package com.brilevex.speed.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilevex.V3AppSession;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.ThroughputResult;
import com.brilevex.coverage.messaging.PortalMessagingService;
import com.brilevex.speed.PerformanceTestHelper;
import com.brilevex.speed.udp.UdpTest;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cn.com.cynefen.ftp.LoopbackFtp;
import stubs.server.ApiServer;

public class SpeedTestTypesTest extends V3AppSession {
	private PerformanceTestService service;
	private final List<Intent> sent = new ArrayList<Intent>();

	@Rule
	public TemporaryFolder ftpHome = new TemporaryFolder();

	@Before
	public void pointAppAtServer() throws Exception {
		app.setDataCollectionAllowed(true);
		app.getSharedPrefs().edit().putString("st_controlserver", "127.0.0.1").putInt("st_controlport", server.controlPort()).commit();
	}

	/** Runs one cycle of the scenario as the start button does. */
	private void runCycle(String scenario) throws Exception {
		app.getSharedPrefs().edit().putString("perf_scenario", scenario).commit();
		app.rebuildTestSchedules();
		PerformanceTestHelper.performOneTestsCycle(app, CollectTrigger.MAP);
		pumpUntilDone();
	}

	/** Hands the service intents to PerformanceTestService and PortalMessagingService until the run has ended; keeps every one in sent. */
	private void pumpUntilDone() throws Exception {
		boolean started = false;
		for (long end = System.currentTimeMillis() + 30000; !(started && !app.isSpeedRunning()) && System.currentTimeMillis() < end; ) {
			started |= app.isSpeedRunning();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
				sent.add(i);
				String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
				if (name.equals(PortalMessagingService.class.getName()))
					Robolectric.buildIntentService(PortalMessagingService.class, i).create().startCommand(0, 1);
				// the UDP runners have processes of their own, which their "stop" ends: only "start" runs here
				if (name.startsWith("com.brilevex.speed.udp.Udp") && "start".equals(i.getStringExtra("command")))
					Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), i).create().startCommand(0, 1);
				if (!"com.brilevex.RPT".equals(i.getAction()) && !name.equals(PerformanceTestService.class.getName()))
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

	@Test
	public void httpPingReportsTheHostAndPathItPinged() throws Exception {
		runCycle("http_ping\u0b06http_ping\u0b06true\u0b065\u0b063\u0b060\u0b063");
		String pinged = server.requests.stream().filter(r -> r.path.endsWith("/ping")).findFirst().get().path;
		Intent report = sent.stream().filter(i -> i.hasExtra("hppRL")).findFirst().get();
		assertEquals("127.0.0.1\u0a05:" + server.port() + pinged, report.getStringExtra("hppRL"));
	}

	@Test
	public void httpDowntimeAndUptimeTimeAWholeTransfer() throws Exception {
		runCycle("http_downtime\u0b06http_downtime\u0b06true\u0b065\u0b065\u0b060\u0b061\u0a05"
				+ "http_uptime\u0b06http_uptime\u0b06true\u0b065\u0b065\u0b060\u0b061");
		for (ThroughputResult r : app.testResults) {
			assertEquals("MAXSIZE", r.stopReason); // 1 MiB moved
			assertEquals(ThroughputResult.Metric.AVERAGE, r.mode);
			assertTrue(r.durationMs > 0);
		}
		assertEquals(1048576, server.reservations.get(1).bytes);
	}

	@Test
	public void udpSendsItsUploadHalfToTheServer() throws Exception {
		// 12 s: the services are given the test length less 10 s; nepim's native library is absent, so the download half fails
		runCycle("udp\u0b06udp\u0b06true\u0b065\u0b0612\u0b060\u0b06100\u0b06800");
		UdpTest udp = (UdpTest) app.testResults[0];
		assertTrue(server.udpBytes.get() > 0);
		assertTrue(udp.results[0].getSummary().getBitsPerSecond() > 0); // read from nuttcp's report
		assertEquals(2, udp.results[0].getSamples().size()); // one a second for the 2 s the runner is given
		assertTrue(udp.results[1].getSamples().isEmpty());
	}

	@Test
	public void ftpDownloadAndUploadRunFromAnOutOfBandPushAndAreReported() throws Exception {
		FtpServer ftp = LoopbackFtp.start(ftpHome.getRoot());
		new File(ftpHome.getRoot(), "speed").mkdir();
		try (RandomAccessFile big = new RandomAccessFile(new File(ftpHome.getRoot(), "speed/big.bin"), "rw")) {
			big.setLength(8L << 30); // sparse: more than a second's worth over loopback
		}
		server.ftpTarget = new String[] {"/speed", "big.bin", "tester", "secret"};
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).putString("p_url", server.url()).commit();
		Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100"); // the campaign check formats it
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix); // the end of the run stores the last location
		Bundle push = new Bundle();
		push.putString("o_i", "77");
		push.putString("st_controlserver", "127.0.0.1");
		push.putString("st_controlport", String.valueOf(server.controlPort()));
		push.putString("perf_scenario", "ftp_download\u0b06ftp_download\u0b06true\u0b065\u0b061\u0b060\u0b061000\u0a05"
				+ "ftp_upload\u0b06ftp_upload\u0b06true\u0b065\u0b061\u0b060\u0b061000");
		try {
			PerformanceTestHelper.startOobScan(app, push, CollectTrigger.PUSH);
			pumpUntilDone();
		} finally {
			ftp.stop();
		}
		assertTrue(app.testResults[0].bytesTransferred > 0);
		assertTrue(app.testResults[1].bytesTransferred > 0);
		assertTrue(new File(ftpHome.getRoot(), "speed/upload.bin").length() > 0);
		for (long end = System.currentTimeMillis() + 5000; !server.requests.stream().anyMatch(r -> r.path.equals("/ws/oob/report")) && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		ApiServer.Request report = server.requests.stream().filter(r -> r.path.equals("/ws/oob/report")).findFirst().get();
		assertEquals("77", report.params.get("o_i"));
		assertEquals("SINGLE_CYCLE", report.params.get("o_o"));
		assertEquals("ftp_download\u0a05ftp_upload", report.params.get("o_k"));
	}

	@Test
	public void outOfBandPushForALaterSdkIsRefused() throws Exception {
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).putString("p_url", server.url()).commit();
		Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100"); // the campaign check formats it
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix); // the end of a run stores the last location
		Bundle push = new Bundle();
		push.putString("o_i", "78");
		push.putString("ssv", "3.10"); // the campaign needs version 3.10 or later
		push.putString("perf_scenario", "randomwait\u0b06randomwait\u0b06true\u0b065\u0b061\u0b060\u0b061");
		PerformanceTestHelper.startOobScan(app, push, CollectTrigger.PUSH);
		pumpUntilDone();
		for (long end = System.currentTimeMillis() + 5000; !server.requests.stream().anyMatch(r -> r.path.equals("/ws/oob/report")) && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		ApiServer.Request report = server.requests.stream().filter(r -> r.path.equals("/ws/oob/report")).findFirst().get();
		assertEquals("OOB_KO_BRILEVEX_SDK_VERSION", report.params.get("o_o"));
	}

	@Test
	public void aTimedPushWithNoRunCountAndASpreadRunsAtOnce() throws Exception {
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).putString("p_url", server.url()).commit();
		Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100");
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		Bundle push = new Bundle();
		push.putString("o_i", "78");
		push.putString("o_nb", "0");
		push.putString("o_bd", "30");
		push.putString("st_controlserver", "127.0.0.1");
		push.putString("st_controlport", String.valueOf(server.controlPort()));
		push.putString("perf_scenario", "http_ping\u0b06http_ping\u0b06true\u0b065\u0b063\u0b060\u0b065");
		PerformanceTestHelper.startOobScan(app, push, CollectTrigger.PUSH);
		pumpUntilDone();
		assertNotNull(app.testResults[0]);
	}

	/**
	 * Stand-in for the WebView engine, which Robolectric lacks: a load fetches the page over HTTP and reports
	 * it to the page's clients as the engine does.
	 */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@RealObject
		private WebView view;

		@Implementation
		protected int getProgress() {
			return 100;
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			getWebViewClient().onPageStarted(view, url, null);
			try {
				new URL(url).openStream().readAllBytes();
				getWebViewClient().onLoadResource(view, url);
			} catch (Exception e) {
				getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
			}
			getWebChromeClient().onProgressChanged(view, 100);
			getWebViewClient().onPageFinished(view, url);
		}
	}

	@Test
	@Config(shadows = LoadingWebView.class)
	public void webReliabilityAndDowntimeLoadPagesOfTheServer() throws Exception {
		String page = server.url() + "/news";
		runCycle("web_reliability\u0b06web_reliability\u0b06true\u0b065\u0b065\u0b060\u0b06" + page + "\u0b23" + server.url() + "/json/maplist\u0b062\u0b060\u0b061\u0a05"
				+ "web_downtime\u0b06web_downtime\u0b06true\u0b065\u0b065\u0b060\u0b06" + page);
		assertEquals("CLOSE", app.testResults[0].stopReason);
		assertEquals(2, app.testResults[0].bytesTransferred); // pages visited
		assertEquals(2, app.testResults[0].durationMs); // of which loaded in time
		assertEquals("CLOSE", app.testResults[1].stopReason);
		assertEquals(2, server.requests.stream().filter(r -> r.path.equals("/news")).count());
		assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/json/maplist")).count());
	}
}
