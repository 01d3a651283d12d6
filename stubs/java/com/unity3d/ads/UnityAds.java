/*
 * Stand-in for the Unity Ads SDK entry point (com.unity3d.ads.UnityAds), which is not served here.
 * A plain ad service with no network and no screen: initialize answers complete, load answers
 * loaded for the placement asked, and show on a loaded placement runs the start and click-less
 * completion callbacks without showing anything (on any other it fails as not ready). Every
 * callback is posted to the main looper. Only the members UnityAdsManager calls are here, and of
 * the error and state enums only the values the stand-in answers.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum UnityAdsInitializationError {
    }

    public enum UnityAdsLoadError {
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }
    /**
     * Placements holding a loaded ad; showing one uses it up.
     */
    private static final Set<String> loadedPlacements = new HashSet<String>();

    private UnityAds() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener initializationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                initializationListener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener showListener) {
        final boolean ready;
        synchronized (loadedPlacements) {
            ready = loadedPlacements.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                            "placement " + placementId + " is not loaded");
                } else {
                    // Nothing is shown: the ad starts and completes, unclicked.
                    showListener.onUnityAdsShowStart(placementId);
                    showListener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                }
            }
        });
    }
}
