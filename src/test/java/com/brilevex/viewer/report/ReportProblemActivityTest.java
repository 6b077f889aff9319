package com.brilevex.viewer.report;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportProblemActivityTest extends NewAppSession {
	@Test
	public void filledReportIsUploaded() throws Exception {
		Brilevex app = NewApp.ready();
		Intent intent = new Intent(app, ReportProblemActivity.class).putExtra("com.brilevex.viewer.ReportProblemFragment.Stars", 2);
		ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class, intent).setup().get();
		((TextView) activity.findViewById(R.id.report_problem_address)).setText("1 Main Street");
		((CheckBox) activity.findViewById(R.id.second_issue)).setChecked(true);
		((TextView) activity.findViewById(R.id.phone_input)).setText("5550100");
		((CheckBox) activity.findViewById(R.id.terms_check_box)).setChecked(true);
		activity.findViewById(R.id.report_problem_send).performClick();

		assertTrue(NewApp.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/sdk/reports"))));
		String body = server.requests.stream().filter(r -> r.path.equals("/sdk/reports")).findFirst().get().body;
		assertTrue(body, body.contains("1 Main Street") && body.contains("5550100"));
	}
}
