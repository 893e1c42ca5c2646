/*
 * Replacement for the Play Billing Library 1.x SkuDetailsResponseListener, which no registry serves:
 * the answer of querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
