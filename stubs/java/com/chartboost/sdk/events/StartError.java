/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.StartError (not served): the error passed
 * with StartCallback.onStartCompleted when it did not succeed (null on success), carrying a code.
 */
package com.chartboost.sdk.events;

public class StartError {
    public enum Code {
        INVALID_CREDENTIALS
    }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
