package com.brilevex.sdk;

import java.io.IOException;

import logging.log.Logger;
import okhttp3.Response;

/**
 * Callback for the crash report post: failures are logged, and a response body is read and
 * dropped.
 */
final class Utils$1
        implements okhttp3.Callback {
    @Override
    public final void onFailure(okhttp3.Call call, IOException iOException) {
        Logger.exception(iOException, "Error post failed.");
    }

    @Override
    public final void onResponse(okhttp3.Call call, Response response) throws IOException {
        response.body().string();
    }
}
