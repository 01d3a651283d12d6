/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.ShowError (not served): the error passed
 * with InterstitialCallback.onAdShown when it did not succeed (null on success), carrying a code.
 */
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code {
        NO_CACHED_AD
    }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
