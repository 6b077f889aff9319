package telsavan.session;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.facebook.AccessToken;

import java.util.WeakHashMap;

/**
 * Hands the result of a sign-in request back to the callback that started it, one delegate per
 * activity. A session that is already open is handed over at once.
 */
public class ActivityResultDelegate {

	/** Told of the session once the request ends: the access token, or null when none was opened. */
	public interface Callback {
		void onSession(AccessToken token);
	}

	private static final WeakHashMap<Activity, ActivityResultDelegate> delegates = new WeakHashMap<Activity, ActivityResultDelegate>();

	private final SparseArray<Callback> pending = new SparseArray<Callback>();

	public static synchronized ActivityResultDelegate forActivity(Activity activity) {
		ActivityResultDelegate delegate = delegates.get(activity);
		if (delegate == null) {
			delegate = new ActivityResultDelegate();
			delegates.put(activity, delegate);
		}
		return delegate;
	}

	public static ActivityResultDelegate getInstance(Activity activity) {
		return forActivity(activity);
	}

	/** Keeps the callback under the request code; with a live session it is answered at once. */
	public void launch(Activity activity, int requestCode, Callback callback) {
		pending.put(requestCode, callback);
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired()) {
			handleResult(requestCode, Activity.RESULT_OK, null);
		}
	}

	/** Answers the callback waiting under the request code with the current session, if the result is OK. */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		Callback callback = pending.get(requestCode);
		if (callback != null) {
			pending.remove(requestCode);
			callback.onSession(resultCode == Activity.RESULT_OK ? AccessToken.getCurrentAccessToken() : null);
		}
	}
}
