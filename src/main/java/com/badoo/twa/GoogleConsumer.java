package com.badoo.twa;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Consumer;

import com.android.billingclient.api.BadooBillingClient;
import com.android.billingclient.api.BadooPurchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches and consumes Google in-app purchases
 */
public class GoogleConsumer {

    public void fetchUnconsumed(@NonNull Activity activity, @NonNull Consumer<List<BadooPurchase>> callback) {
        // A new client is built per call. Its purchase-update listener ignores events because this
        // path only queries purchases.
        BadooBillingClient purchaseClient = BadooBillingClient.newBuilder(activity)
                .setListener((responseCode, items) -> { })
                .build();
        purchaseClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The setup responseCode is not checked. A null result or null list is reported as
                // an empty list, so the callback never receives null.
                BadooPurchase.PurchasesResult result = purchaseClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<BadooPurchase> purchaseList = (result == null || result.getPurchasesList() == null) ?
                        Collections.emptyList() : result.getPurchasesList();
                callback.accept(purchaseList);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Consumes in-app purchases. If no transactions have been specified we'll consume
     * all the purchases
     *
     * @param activity     activity launching the request
     * @param callback     callback that will be notified on consumption completion
     * @param transactions transaction IDs that will need to be consumed
     */
    public void consume(@NonNull Activity activity, @NonNull GooglePurchaseListener callback,
                        @NonNull List<String> transactions) {
        // An empty transactions list means every unconsumed in-app purchase is consumed.
        final BadooBillingClient purchaseClient = BadooBillingClient.newBuilder(activity)
                .setListener((responseCode, items) -> { })
                .build();

        purchaseClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                final BadooPurchase.PurchasesResult result = purchaseClient.queryPurchases(BillingClient.SkuType.INAPP);
                // purchases stays null when the query returns no result. Both branches below
                // handle null.
                final List<BadooPurchase> purchases = result != null ? result.getPurchasesList() : null;
                if (!transactions.isEmpty()) {
                    consumeTransactions(purchaseClient, purchases, callback, transactions);
                } else {
                    consumeAll(purchaseClient, purchases, callback);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Purchases are consumed one at a time by removing the head after each async consume and
     * recursing. The list must be mutable. Response codes are ignored, and onConsumed fires once
     * the list is empty.
     */
    private void consumeAll(@NonNull BadooBillingClient client, @Nullable List<BadooPurchase> purchases,
                            @NonNull GooglePurchaseListener callback) {
        if (purchases == null || purchases.isEmpty()) {
            client.endConnection();
            callback.onConsumed();
        } else {
            final BadooPurchase purchase = purchases.get(0);
            client.consumeAsync(purchase.getPurchaseToken(), (responseCode, outToken) -> {
                purchases.remove(0);
                consumeAll(client, purchases, callback);
            });
        }
    }

    private void consumeTransactions(@NonNull BadooBillingClient client,
                                     @Nullable List<BadooPurchase> purchases,
                                     @NonNull GooglePurchaseListener callback,
                                     @NonNull List<String> transactions) {
        // Notifies without consuming anything.
        if (purchases == null) {
            // Just notify of a no op consumption, nothing to be done here
            callback.onConsumed();
        } else {
            final List<BadooPurchase> googlePurchases = new ArrayList<>(transactions.size());

            // We get all purchases in stored with the transaction ID
            for (BadooPurchase purchase : purchases) {
                // A purchase matches when its developer payload equals one of the requested
                // transaction ids. A purchase with a null payload never matches.
                if (purchase.getDeveloperPayload() != null &&
                        transactions.contains(purchase.getDeveloperPayload())) {
                    googlePurchases.add(purchase);
                }
            }

            // Nothing matched, so there is nothing to consume
            if (googlePurchases.isEmpty()) {
                client.endConnection();
                callback.onConsumed();
                return;
            }

            // We then attempt to consume each purchase in array above. The callback of the last
            // one closes the connection and notifies the listener.
            for (int index = 0; index < googlePurchases.size(); index++) {
                final BadooPurchase badooPurchase = googlePurchases.get(index);
                final boolean isLast = index == googlePurchases.size() - 1;

                client.consumeAsync(badooPurchase.getPurchaseToken(), (responseCode, outToken) -> {
                    if (isLast) {
                        client.endConnection();
                        callback.onConsumed();
                    }
                });
            }
        }
    }
}
