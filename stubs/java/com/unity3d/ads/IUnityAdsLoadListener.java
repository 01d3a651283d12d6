/*
 * Stand-in for the Unity Ads SDK's com.unity3d.ads.IUnityAdsLoadListener (not served): the answer
 * to UnityAds.load.
 */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
