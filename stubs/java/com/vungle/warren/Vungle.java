/*
 * Stand-in for the Vungle SDK entry point (com.vungle.warren.Vungle), which is not served here.
 * A plain ad service with no network and no screen: init answers success, loadAd answers loaded
 * for the placement asked, and playAd on a loaded placement (VungleAdsManager plays only what
 * canPlayAd allows) runs the start, view and click-less end callbacks without showing anything.
 * Every callback is posted to the main looper, as the SDK delivers them there. Only the members
 * VungleAdsManager calls are here.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static volatile boolean initialized = false;
    /**
     * Placements holding a loaded ad; playing one uses it up, as each ad plays once.
     */
    private static final Set<String> loadedPlacements = new HashSet<String>();

    private Vungle() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        synchronized (loadedPlacements) {
            return loadedPlacements.contains(placementId);
        }
    }

    public static void playAd(final String placementId, AdConfig adConfig, final PlayAdCallback callback) {
        synchronized (loadedPlacements) {
            loadedPlacements.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown: the ad starts, counts as viewed and ends completed, unclicked.
                callback.creativeId(placementId + "-creative");
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }
}
