/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls.
 */
package com.androidnetworking.error;

/**
 * A failed request. The detail names the kind of failure with the library's words:
 * "connectionError", "responseFromServerError", "parseError" or "requestCancelledError".
 */
public class ANError extends Exception {

    private final String errorDetail;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
