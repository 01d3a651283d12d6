/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.CacheError (not served): the error passed
 * with InterstitialCallback.onAdLoaded when it did not succeed (null on success), carrying a code.
 */
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        SESSION_NOT_STARTED
    }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
