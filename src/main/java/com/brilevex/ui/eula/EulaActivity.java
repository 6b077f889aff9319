/*
 * Shows the license screen: a question, the license text and an accept button, styled with the
 * app's typefaces, under an action bar with no title. Pressing accept records acceptance through
 * EulaAcceptance, then starts the home activity and finishes this one so it leaves the back stack.
 * The start and stop callbacks report page views and running state to the application object,
 * which onCreate fetches before either of them runs.
 */
package com.brilevex.ui.eula;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.util.ui.FontManager;

import telsavan.resources.R;

public class EulaActivity extends AppCompatActivity {
	private ViewerApplication app;

	private TextView questionText;
	private TextView bodyText;
	private Button acceptButton;

	@Override
	protected void onStart() {
		super.onStart();
		app.GA_trackPageView("/eula");
		app.uiIsRunning(this);
	}

	@Override
	protected void onStop() {
		app.uiIsNoLongerRunning(this);
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app must be set here, since onStart, onStop and the accept handler all use it.
		app = (ViewerApplication) getApplication();
		setContentView(R.layout.v3_activity_eula);

		questionText = (TextView) findViewById(R.id.eula_question);
		bodyText = (TextView) findViewById(R.id.eula_text);
		acceptButton = (Button) findViewById(android.R.id.button1);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acceptance is committed before navigating away.
				EulaAcceptance.accept(app);
				goHome();
			}
		});

		configureActionBar();
		applyTypefaces();
	}

	private void configureActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
	}

	public void goHome() {
		startActivity(new Intent(this, V3HomeActivity.class));
		finish();
	}

	private void applyTypefaces() {
		bodyText.setTypeface(FontManager.fontSetBSecond);
		questionText.setTypeface(FontManager.fontSetBThird);
		acceptButton.setTypeface(FontManager.fontSetBSecond);
	}
}
