/*
 * Replacement for the Play Billing Library 1.x ConsumeResponseListener, which no registry serves:
 * the answer of consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
