package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Brilevex.class)
public class LabActivityTest {
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = NewApp.start();
	}

	@After
	public void stopServer() throws Exception {
		NewApp.stop(server);
	}

	@Test
	public void labShowsTheReportFormAndCancelCloses() throws Exception {
		NewApp.ready();
		LabActivity lab = Robolectric.buildActivity(LabActivity.class).setup().get();
		View cancel = lab.findViewById(R.id.lab_host).findViewById(R.id.report_problem_cancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertTrue(lab.isFinishing());
	}
}
