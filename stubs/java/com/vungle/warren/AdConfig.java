/*
 * Stand-in for the Vungle SDK's com.vungle.warren.AdConfig (not served): play options passed to
 * Vungle.playAd. Nothing is shown, so the orientation VungleAdsManager sets has no effect.
 */
package com.vungle.warren;

public class AdConfig {
    public void setAdOrientation(int adOrientation) {
    }
}
