/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.callbacks.StartCallback (not served): the
 * answer to Chartboost.startWithAppId, with a null error on success.
 */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError startError);
}
