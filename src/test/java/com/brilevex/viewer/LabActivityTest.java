package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LabActivityTest extends NewAppSession {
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
