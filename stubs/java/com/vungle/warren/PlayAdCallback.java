/*
 * Stand-in for the Vungle SDK's com.vungle.warren.PlayAdCallback (not served): the events of one
 * Vungle.playAd, as VungleAdsManager implements them.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void creativeId(String creativeId);

    void onAdStart(String placementId);

    /**
     * Older end event, sent with whether the ad was watched to the end and whether it was clicked.
     */
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onAdEnd(String placementId);

    void onAdClick(String placementId);

    void onError(String placementId, VungleException exception);

    void onAdLeftApplication(String placementId);

    void onAdViewed(String placementId);

    void onAdRewarded(String placementId);
}
