/*
 * Stand-in for the Chartboost SDK's com.chartboost.sdk.ads.Interstitial (not served): one
 * interstitial at a location. cache() answers loaded once Chartboost has started; show() on a
 * cached ad runs the requested-to-show, shown and click-less dismiss callbacks without showing
 * anything, and uses the cached ad up. Callbacks are posted to the main looper.
 */
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial {
    private final String location;
    private final InterstitialCallback callback;
    private volatile boolean cached = false;

    public Interstitial(String location, InterstitialCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void cache() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!Chartboost.isSdkStarted()) {
                    callback.onAdLoaded(new CacheEvent(), new CacheError(CacheError.Code.SESSION_NOT_STARTED));
                    return;
                }
                cached = true;
                callback.onAdLoaded(new CacheEvent(), null);
            }
        });
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        final boolean wasCached = cached;
        cached = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (!wasCached) {
                    callback.onAdShown(new ShowEvent(), new ShowError(ShowError.Code.NO_CACHED_AD));
                    return;
                }
                // Nothing is shown: the ad is requested, shown and dismissed, unclicked.
                callback.onAdRequestedToShow(new ShowEvent());
                callback.onAdShown(new ShowEvent(), null);
                callback.onAdDismiss(new DismissEvent());
            }
        });
    }
}
