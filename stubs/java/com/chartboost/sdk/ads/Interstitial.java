/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.ads.Interstitial (not served): one
 * interstitial at a location. cache() answers loaded; show() on the cached ad runs the
 * requested-to-show, shown and click-less dismiss callbacks without showing anything, and uses
 * the cached ad up. Callbacks are posted to the main looper.
 */
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial {
    private final InterstitialCallback callback;
    private volatile boolean cached = false;

    public Interstitial(String location, InterstitialCallback callback) {
        this.callback = callback;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void cache() {
        post(new Runnable() {
            @Override
            public void run() {
                cached = true;
                callback.onAdLoaded(new CacheEvent(), null);
            }
        });
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        cached = false;
        post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown: the ad is requested, shown and dismissed, unclicked.
                callback.onAdRequestedToShow(new ShowEvent());
                callback.onAdShown(new ShowEvent(), null);
                callback.onAdDismiss(new DismissEvent());
            }
        });
    }
}
