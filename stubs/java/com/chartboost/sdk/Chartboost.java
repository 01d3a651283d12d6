/*
 * Stand-in for the Chartboost SDK entry point (com.chartboost.sdk.Chartboost), which is not served
 * here. A plain ad service with no network: startWithAppId answers started, after which
 * com.chartboost.sdk.ads.Interstitial can cache and show. The answer is posted to the main
 * looper. Only the members ChartboostAdsManager calls are here.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;

public class Chartboost {
    private Chartboost() {
    }

    public static void startWithAppId(Context context, String appId, String appSignature,
                                      final StartCallback onStarted) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null error means the session started.
                onStarted.onStartCompleted(null);
            }
        });
    }
}
