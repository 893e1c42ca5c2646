/*
 * Replacement for the Play Billing Library 1.x BillingClientStateListener, which no registry serves:
 * the answers of BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
