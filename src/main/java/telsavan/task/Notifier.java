/*
 * Base completion listener: on finish it ignores the result and only tells its TaskRunner
 * callback, if one is set, that it is done.
 */
package telsavan.task;

import android.os.Bundle;

public class Notifier {

	private TaskRunner.OnFinishListener callback;

	public void setCallback(TaskRunner.OnFinishListener callback) {
		this.callback = callback;
	}

	public void finish(Bundle result) {
		notifyCallback();
	}

	protected void notifyCallback() {
		if (callback != null) {
			callback.onFinished(this);
		}
	}
}
