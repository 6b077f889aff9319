// Plain stand-in for com.google.android.gms.appindexing.AppIndex (Play services App Indexing),
// written because play-services-appindexing is not served. Its API builds a client that has no
// service to bind to here; AppIndexApi keeps the actions that are started and not yet ended.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AppIndex {

	private static final Api.ClientKey<IndexClient> CLIENT_KEY = new Api.ClientKey<IndexClient>();

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API",
			new Api.AbstractClientBuilder<IndexClient, Api.ApiOptions.NoOptions>() {
				@Override
				public IndexClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
						GoogleApiClient.OnConnectionFailedListener listener) {
					return new IndexClient(context, looper, settings, callbacks, listener);
				}
			}, CLIENT_KEY);

	/** Actions started and not yet ended. */
	static final Set<Action> started = new LinkedHashSet<Action>();

	public static final AppIndexApi AppIndexApi = new AppIndexApi() {
		@Override
		public PendingResult<Status> start(GoogleApiClient apiClient, Action action) {
			started.add(action);
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
		}

		@Override
		public PendingResult<Status> end(GoogleApiClient apiClient, Action action) {
			started.remove(action);
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, apiClient);
		}
	};

	private AppIndex() {
	}

	static final class IndexClient extends GmsClient<IInterface> {

		IndexClient(Context context, Looper looper, ClientSettings settings,
				GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
			super(context, looper, 0, settings, callbacks, listener);
		}

		@Override
		protected String getStartServiceAction() {
			return "com.google.android.gms.icing.INDEX_SERVICE";
		}

		@Override
		protected String getServiceDescriptor() {
			return "com.google.android.gms.appdatasearch.internal.ILightweightAppDataSearch";
		}

		@Override
		protected IInterface createServiceInterface(IBinder binder) {
			return binder.queryLocalInterface(getServiceDescriptor());
		}
	}
}
