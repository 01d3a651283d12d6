/*
 * Stand-in for the Unity Ads SDK entry point (com.unity3d.ads.UnityAds), which is not served here.
 * A plain ad service with no network and no screen: initialize answers complete, load answers
 * loaded for the placement asked, and show on a loaded placement runs the start and click-less
 * completion callbacks without showing anything. Every callback is posted to the main looper.
 * Only the members UnityAdsManager calls are here.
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
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED,
        NOT_READY,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    private static volatile boolean initialized = false;
    /**
     * Placements holding a loaded ad; showing one uses it up.
     */
    private static final Set<String> loadedPlacements = new HashSet<String>();

    private UnityAds() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initialize(final Context context, final String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener initializationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (context == null || gameId == null || gameId.isEmpty()) {
                    if (initializationListener != null) {
                        initializationListener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                                "context and game id are required");
                    }
                    return;
                }
                initialized = true;
                if (initializationListener != null) {
                    initializationListener.onInitializationComplete();
                }
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED,
                            "Unity Ads is not initialized");
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT,
                            "placement id is required");
                    return;
                }
                synchronized (loadedPlacements) {
                    loadedPlacements.add(placementId);
                }
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(final Activity activity, final String placementId, final IUnityAdsShowListener showListener) {
        final boolean ready;
        synchronized (loadedPlacements) {
            ready = initialized && activity != null && loadedPlacements.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED,
                            "Unity Ads is not initialized");
                } else if (activity == null) {
                    showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT,
                            "activity is null");
                } else if (!ready) {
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
