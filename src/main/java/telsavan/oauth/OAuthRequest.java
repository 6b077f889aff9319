package telsavan.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.foyt.foursquare.api.FoursquareApi;
import fi.foyt.foursquare.api.FoursquareApiException;

/**
 * Foursquare sign-in: shows Foursquare's sign-in page, and when it sends the user back to the
 * callback address with a code, trades the code for the user's token.
 */
public class OAuthRequest {

	/** Told the token once the user signed in, or that the sign-in did not end with one. */
	public interface Callback {
		void onAuthorized(String token);

		void onFailed();
	}

	private final FoursquareApi api;
	private final String callbackUrl;

	public OAuthRequest(String clientId, String clientSecret, String callbackUrl) {
		this.api = new FoursquareApi(clientId, clientSecret, callbackUrl);
		this.callbackUrl = callbackUrl;
	}

	public void authorize(Activity activity, final Callback callback) {
		final Dialog dialog = new Dialog(activity);
		WebView page = new WebView(activity);
		page.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(callbackUrl)) {
					return false;
				}
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				exchange(Uri.parse(url).getQueryParameter("code"), callback);
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callback.onFailed();
			}
		});
		dialog.setContentView(page);
		page.loadUrl(api.getAuthenticationUrl());
		dialog.show();
	}

	private void exchange(final String code, final Callback callback) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (code == null) {
					return null;
				}
				try {
					api.authenticateCode(code);
					return api.getOAuthToken();
				} catch (FoursquareApiException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				if (token == null) {
					callback.onFailed();
				} else {
					callback.onAuthorized(token);
				}
			}
		}.execute();
	}
}
