package com.badoo.twa;

import android.support.annotation.NonNull;

import com.android.billingclient.api.Purchase;

/**
 * One listener covers both the purchase flow (completed, cancelled, failed) and consumption
 * (consumed).
 */
interface GooglePurchaseListener {

    /**
     * Callback will return the Google Play SDK purchase from which we can extract JSON & Signature
     */
    void onCompleted(@NonNull Purchase purchase);

    /**
     * Called when user cancels the purchase flow
     */
    void onCancelled();

    /**
     * Called in case SDK fails to connect to google playstore or perform the purchase for whatever
     * reason
     */
    void onFailed();

    /**
     * Callback will be executed once google purchases have been consumed
     */
    void onConsumed();
}
