/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.ClickError (not served): the error passed
 * with InterstitialCallback.onAdClicked when it did not succeed (null on success), carrying a code. The
 * stand-in reports no clicks, so it never makes one; only getCode, which the caller reads, is here.
 */
package com.chartboost.sdk.events;

public abstract class ClickError {
    public enum Code {
    }

    public abstract Code getCode();
}
