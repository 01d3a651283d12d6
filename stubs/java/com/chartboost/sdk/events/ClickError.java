/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.ClickError (not served): the error passed
 * with InterstitialCallback.onAdClicked when it did not succeed (null on success), carrying a code.
 */
package com.chartboost.sdk.events;

public class ClickError {
    public enum Code {
        INTERNAL
    }

    private final Code code;

    public ClickError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
