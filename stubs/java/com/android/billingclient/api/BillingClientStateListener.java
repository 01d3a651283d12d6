/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
 * Part of a plain billing service that answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
