package com.brilevex.coverage.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.status.StatusService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

import stubs.server.ApiServer;

public class NetworkMessagingServiceTest extends V3AppSession {

	/** The async host's URL carries no port: the hosts file sends it to the stand-in on port 80. */
	@Override
	public void startServer() throws Exception {
		server = V3App.start(80);
		app = V3App.app();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		int n = 0;
		while (!done.call() && n++ < 100)
			Thread.sleep(50);
		assertTrue(n <= 100);
	}

	/** Waits for the next start request the app makes and returns it. */
	private Intent nextStarted() throws Exception {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = Shadows.shadowOf(app).getNextStartedService()) != null);
		return i[0];
	}

	/** Hands the service the start requests the app made for it, as Android does; returns how many. */
	private int deliver(NetworkMessagingService nms) {
		int n = 0;
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; )
			if (NetworkMessagingService.class.getName().equals(i.getComponent().getClassName()))
				nms.onStartCommand(i, 0, ++n);
		return n;
	}

	/** The "send now" command, then the batch outcome the sender thread reports back to the service. */
	private void sendNow(NetworkMessagingService nms) throws Exception {
		NetworkMessagingService.forceSend(app);
		deliver(nms);
		waitFor(() -> deliver(nms) > 0);
	}

	@Test
	public void statusReportsQueuedKeptWhileServerDownAndSentOnNextTry() throws Exception {
		// background data on, as a phone has it
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		server.stop();
		StatusService.startStatus(app);
		Robolectric.buildService(StatusService.class, nextStarted()).create().startCommand(0, 1);
		waitFor(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
		ServiceController<NetworkMessagingService> first = Robolectric.buildService(NetworkMessagingService.class).create();
		long queued = deliver(first.get());
		waitFor(() -> NetworkMessagingService.getNumberOfPendingMessages(app) == queued);

		sendNow(first.get());
		waitFor(() -> NetworkMessagingService.loadCounters(app)[1] == queued);
		first.destroy();

		// the queue outlives the service: the next one started sends it; uploads refused with 503 stay
		// queued and the same service sends them on the next forced send
		server = ApiServer.start(80);
		server.refuseUploads.set((int) queued);
		NetworkMessagingService second = Robolectric.buildService(NetworkMessagingService.class).create().get();
		sendNow(second);
		assertEquals(queued, NetworkMessagingService.getNumberOfPendingMessages(app));
		sendNow(second);
		waitFor(() -> NetworkMessagingService.getNumberOfPendingMessages(app) == 0);
		assertEquals(queued, server.messages("run1").size());
		assertTrue(server.messages.get(0).get(NetworkMessagingService.signatureKey).matches("[0-9a-f]+"));
	}
}
