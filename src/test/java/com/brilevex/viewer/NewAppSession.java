package com.brilevex.viewer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

/** Base of the NEW program's tests: each test gets the app on its own server stand-in (see NewApp). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
public abstract class NewAppSession {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = NewApp.start();
	}

	@After
	public void stopServer() throws Exception {
		NewApp.stop(server);
	}
}
