// Plain stand-in for com.google.android.gms.appindexing.AppIndexApi (Play services App Indexing),
// written because play-services-appindexing is not served.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface AppIndexApi {

	PendingResult<Status> start(GoogleApiClient apiClient, Action action);

	PendingResult<Status> end(GoogleApiClient apiClient, Action action);
}
