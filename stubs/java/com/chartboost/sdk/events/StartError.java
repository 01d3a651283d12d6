/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.events.StartError (not served): the error passed
 * with StartCallback.onStartCompleted when it did not succeed (null on success), carrying a code. The
 * stand-in always succeeds, so it never makes one; only getCode, which the caller reads, is here.
 */
package com.chartboost.sdk.events;

public abstract class StartError {
    public enum Code {
    }

    public abstract Code getCode();
}
