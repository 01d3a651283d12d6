/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.CacheError (not served): the error passed
 * with InterstitialCallback.onAdLoaded when it did not succeed (null on success), carrying a code. The
 * stand-in always succeeds, so it never makes one; only getCode, which the caller reads, is here.
 */
package com.chartboost.sdk.events;

public abstract class CacheError {
    public enum Code {
    }

    public abstract Code getCode();
}
