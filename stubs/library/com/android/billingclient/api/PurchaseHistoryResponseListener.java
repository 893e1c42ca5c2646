/*
 * Replacement for the Play Billing Library 1.x PurchaseHistoryResponseListener, which no registry serves:
 * the answer of queryPurchaseHistoryAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
