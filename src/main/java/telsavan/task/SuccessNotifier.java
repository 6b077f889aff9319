/*
 * Notifier that RequestTask hands the result to on success; by default it only signals its
 * callback.
 */
package telsavan.task;

import android.os.Bundle;

public class SuccessNotifier extends Notifier {

	public void onComplete(Bundle result) {
		notifyCallback();
	}

}
