package com.brilevex;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

/** Base of the V3 program's tests: each test gets the app on its own server stand-in (see V3App). */
@RunWith(RobolectricTestRunner.class)
public abstract class V3AppSession {
	protected ApiServer server;
	protected ViewerApplication app;

	@Before
	public void startServer() throws Exception {
		server = V3App.start();
		app = V3App.app();
	}

	@After
	public void stopServer() {
		V3App.stop(server);
	}
}
