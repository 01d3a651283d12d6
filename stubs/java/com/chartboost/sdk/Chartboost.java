/*
 * Stand-in for the Chartboost SDK entry point (com.chartboost.sdk.Chartboost), which is not served
 * here. A plain ad service with no network: startWithAppId answers started, after which
 * com.chartboost.sdk.ads.Interstitial can cache and show. The answer is posted to the main
 * looper. Only the members ChartboostAdsManager calls (and the stand-in itself uses) are here.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

public class Chartboost {
    private static volatile boolean sdkStarted = false;

    private Chartboost() {
    }

    public static void startWithAppId(final Context context, final String appId, final String appSignature,
                                      final StartCallback onStarted) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null || appId == null || appId.isEmpty()
                        || appSignature == null || appSignature.isEmpty()) {
                    onStarted.onStartCompleted(new StartError(StartError.Code.INVALID_CREDENTIALS));
                    return;
                }
                sdkStarted = true;
                // A null error means the session started.
                onStarted.onStartCompleted(null);
            }
        });
    }

    public static boolean isSdkStarted() {
        return sdkStarted;
    }
}
