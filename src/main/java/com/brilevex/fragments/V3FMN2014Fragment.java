/*
 * Contest screen with two states, chosen by the shared-preference boolean
 * "fmn2014.hasregisteredemail". The join button works in two steps: the first click reveals the
 * email entry, and the second validates the trimmed address and, if valid, stores the flag and
 * switches to the contribution view. onResume shows the record count from SpeedTestHistoryDb. The
 * root view is cached and reused across onCreateView calls, and the ContestHelper task runner is
 * cancelled on pause and detach and finished on resume.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.UiUtils;

import telsavan.resources.R;
import telsavan.cache.SpeedTestHistoryDb;
import telsavan.task.TaskRunner;

public class V3FMN2014Fragment extends V3BaseSherlockFragment {
	private View rootView;
	private TextView contributionCountView;
	private EditText emailEdit;
	private TextView infoTitle, infoText;	
	private Button joinButton;
	private ContestHelper registrationHelper;
	private View emailContainer;
	private View contributionContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created only once, so a repeated onCreate on the same instance keeps the existing
		// runner.
		if (registrationHelper == null) {
			registrationHelper = new ContestHelper();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		viewerApp.GA_trackPageView("/fmn2014_contest");
	}

	private class ContestHelper extends TaskRunner {
		public ContestHelper() {
		}
	}
	
	@Override
	public void onPause() {
		registrationHelper.cancelAll();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		

		 // The helper is assigned in onCreate, which precedes onResume, so it is never null here.
		 registrationHelper.finishAll();
		
		SpeedTestHistoryDb db = new SpeedTestHistoryDb(viewerApp);
		int count = db.countRecords(true);
		// contributionCountView is bound in onCreateView, which runs before onResume. The count
		// comes from countRecords called with true.
		contributionCountView.setText(String.valueOf(count));
		db.close();
	}

	@Override
	public void onDetach() {
		registrationHelper.cancelAll();
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached root view is reused; it is first removed from its old parent, because Android
		// throws IllegalStateException when a view that still has a parent is added again.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
			return rootView;
		}
		rootView = inflater.inflate(R.layout.v3_fragment_fmn2014, container, false);
		bindViews(rootView);
		applyViewFonts(rootView);
		setupJoinButton();
		updateContributionState();
		return rootView;
	}
	
	private void bindViews(View rootView) {
		contributionCountView = (TextView)rootView.findViewById(R.id.fmn2014_contribution_count_result);
		joinButton = (Button)rootView.findViewById(R.id.fmn_2014_join_btn);
		emailEdit = (EditText)rootView.findViewById(R.id.fmn_2014_email_edittext);
		infoText = (TextView)rootView.findViewById(R.id.fmn_2014_info_text);
		infoTitle = (TextView)rootView.findViewById(R.id.fmn_2014_info_title);
		emailContainer = rootView.findViewById(R.id.fmn_2014_email_container);
		contributionContainer = rootView.findViewById(R.id.fmn_2014_contribution_container);
	}
	
	private void applyViewFonts(View rootView) {
		infoTitle.setTypeface(FontManager.fontSetBFourth);
		infoText.setTypeface(FontManager.fontSetBSecond);
		joinButton.setTypeface(FontManager.fontSetBThird);
		((TextView)rootView.findViewById(R.id.fmn_2014_email_title)).setTypeface(FontManager.fontSetBFourth);
		emailEdit.setTypeface(FontManager.fontSetBSecond);
		((TextView)rootView.findViewById(R.id.fmn_2014_contribution_title)).setTypeface(FontManager.fontSetBFourth);
		((TextView)rootView.findViewById(R.id.fmn_2014_contribution_bottom_title)).setTypeface(FontManager.fontSetBSecond);
		contributionCountView.setTypeface(FontManager.fontSetBFourth);
		((TextView)rootView.findViewById(R.id.fmn2014_contribution_count_title)).setTypeface(FontManager.fontSetBFirst);
		((TextView)rootView.findViewById(R.id.fmn2014_contribution_count_bottom_title)).setTypeface(FontManager.fontSetBFirst);
	}
	
	private void setupJoinButton() {
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email container's visibility is the step marker. GONE means the first click,
				// which opens email entry. VISIBLE means the second click, which validates; an
				// invalid address keeps the entry open and shows a toast.
				if (emailContainer.getVisibility() == View.GONE) {
					emailContainer.setVisibility(View.VISIBLE);
					joinButton.setVisibility(View.VISIBLE);
					infoTitle.setVisibility(View.GONE);
					contributionContainer.setVisibility(View.GONE);
					infoText.setText(R.string.fmn2014_contest_info_text_email_sector);
				} else {
					String email = (emailEdit.getText().toString()).trim();
					if (isValidEmail(email)) {
						markEmailRegistered();
						updateContributionState();
					} else {
						UiUtils.showSmallToast(getActivity(), "Error", getString(R.string.fmn2014_contest_email_format_error), true, false);
					}
				}
			}
		});
	}
	
	/**
	 * Sets all four views each time so the screen always matches the stored flag. Registered shows
	 * only the contribution section; unregistered shows the title and join button with the email
	 * entry hidden.
	 */
	private void updateContributionState() {
		if (hasRegisteredEmail()) {
			emailContainer.setVisibility(View.GONE);
			joinButton.setVisibility(View.GONE);
			infoTitle.setVisibility(View.GONE);
			contributionContainer.setVisibility(View.VISIBLE);
			infoText.setText(getString(R.string.fmn2014_contest_info_text_contribution_sector));
		} else {
			emailContainer.setVisibility(View.GONE);
			joinButton.setVisibility(View.VISIBLE);
			infoTitle.setVisibility(View.VISIBLE);
			contributionContainer.setVisibility(View.GONE);
			infoText.setText(R.string.fmn2014_contest_info_text);
		}
	}
	
	private boolean isValidEmail(String email) {
		// The input is trimmed before this check, so blank or whitespace-only input fails on the
		// empty test before the pattern is tried.
		return !"".equals(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	private boolean hasRegisteredEmail() {
		return viewerApp.getSharedPrefs().getBoolean("fmn2014.hasregisteredemail", false);
	}
	
	private void markEmailRegistered() {
		// commit writes the flag synchronously, so updateContributionState, called right after,
		// reads true.
		viewerApp.getSharedPrefs().edit().putBoolean("fmn2014.hasregisteredemail", true).commit();
	}
}
