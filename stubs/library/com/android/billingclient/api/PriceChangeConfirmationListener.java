/*
 * Replacement for the Play Billing Library 1.x PriceChangeConfirmationListener, which no registry serves:
 * the answer of launchPriceChangeConfirmationFlow.
 */
package com.android.billingclient.api;

public interface PriceChangeConfirmationListener {
    void onPriceChangeConfirmationResult(int responseCode);
}
