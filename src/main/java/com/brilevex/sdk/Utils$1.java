package com.brilevex.sdk;

import java.io.IOException;

import logging.log.Logger;
import okhttp3.Response;

/**
 * Callback for the crash report post: failures are logged, and a response body is read and
 * dropped.
 */
final class Utils$1
        implements okhttp3.f {
    @Override
    public final void a(IOException iOException) {
        Logger.exception(iOException, "Error post failed.");
    }

    @Override
    public final void a(Response response) throws IOException {
        response.body().string();
    }
}
