/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
 * Part of a plain billing service that answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

/** The code and message of one billing answer. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
