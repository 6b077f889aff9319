package com.brilevex.ui.fragment;

import telsavan.tasks.CheckinListener;
import telsavan.tasks.CheckinTask;

/**
 * Holds the check-in task of the check-in screen, one at a time, so it can be stopped.
 */
public class CheckinController {

	final CheckinFragment fragment;
	final CheckinListener listener;

	/** The running or last check-in task, null before the first. */
	CheckinTask task;

	public CheckinController(CheckinFragment fragment, CheckinListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	/** Stops the check-in task, if any. */
	public void cancel() {
		if (task != null) {
			task.cancel();
		}
	}
}
