/*
 * Stand-in for the Vungle SDK's com.vungle.warren.InitCallback (not served): the answer to
 * Vungle.init, as VungleAdsManager implements it.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
