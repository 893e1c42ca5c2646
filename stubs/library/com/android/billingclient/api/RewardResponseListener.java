/*
 * Replacement for the Play Billing Library 1.x RewardResponseListener, which no registry serves:
 * the answer of loadRewardedSku.
 */
package com.android.billingclient.api;

public interface RewardResponseListener {
    void onRewardResponse(int responseCode);
}
