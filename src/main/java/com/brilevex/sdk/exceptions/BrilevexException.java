/*
 * Checked exception that, in each constructor, passes the message and any cause to Exception and
 * then writes it to AppLog.error.
 */
package com.brilevex.sdk.exceptions;

import app.logging.AppLog;

public class BrilevexException extends Exception {
    public BrilevexException(String detailMessage) {
        super(detailMessage);
        log(detailMessage, null);
    }

    public BrilevexException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        log(detailMessage, throwable);
    }

    // Every exception is logged as soon as it is created.
    private static void log(String message, Throwable throwable) {
        // A null cause selects the message-only overload, so each constructor logs exactly once.
        if (throwable != null) {
            AppLog.error(message, throwable);
        } else{
            AppLog.error(message);
        }
    }
}
