/*
 * Stand-in for the Vungle SDK's com.vungle.warren.AdConfig (not served): play options passed to
 * Vungle.playAd. Only the orientation VungleAdsManager sets is kept.
 */
package com.vungle.warren;

public class AdConfig {
    private int adOrientation;

    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }
}
