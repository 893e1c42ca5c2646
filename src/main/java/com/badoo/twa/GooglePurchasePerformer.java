/*
 * Runs one in-app purchase through the billing client. performPurchase builds a client, connects,
 * queries details for the single sku and type, then launches the billing flow with the transaction
 * ID as developer payload. The outcome arrives in GoogleBillingListener, which maps response codes
 * onto the listener's onCompleted, onCancelled or onFailed. The activity and listener are held
 * weakly: if either is gone when a step runs, that step reports failure or logs and drops the
 * result. destroy ends the connection of the client created by the most recent performPurchase.
 */
package com.badoo.twa;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BadooBillingClient;
import com.android.billingclient.api.BadooBillingFlowParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of GooglePlaystore for purchases inside the app.
 */
public class GooglePurchasePerformer {

    private static final String TAG = GooglePurchasePerformer.class.getSimpleName();

    /**
     * Async billing callbacks can outlive the activity, so each step re-reads this reference and
     * treats null as a failure rather than launching a flow.
     */
    @NonNull
    private final WeakReference<Activity> mActivityRef;

    /**
     * The caller must keep its own strong reference to the listener for the whole purchase; once
     * it is collected, every notification is skipped without error.
     */
    @NonNull
    private final WeakReference<GooglePurchaseListener> mListenerRef;

    @NonNull
    private final String mTransactionId;

    @NonNull
    private final String mSku;

    @NonNull
    private final String mType;

    /**
     * Assigned only in performPurchase, so destroy called before it does nothing.
     */
    @Nullable
    private BadooBillingClient mClient;

    public GooglePurchasePerformer(@NonNull Activity activity, @NonNull String transactionId,
                                   @NonNull String sku, @NonNull String type, @NonNull GooglePurchaseListener listener) {
        mActivityRef = new WeakReference<>(activity);
        mListenerRef = new WeakReference<>(listener);
        mTransactionId = transactionId;
        mSku = sku;
        mType = type;
    }

    public void performPurchase() {
        final Activity activity = mActivityRef.get();
        if (activity != null) {
            // The purchase result is delivered to GoogleBillingListener after launchBillingFlow;
            // the steps below only report outcomes that happen before the flow starts.
            mClient = BadooBillingClient.newBuilder(activity)
                    .setListener(new GoogleBillingListener())
                    .build();
            connectToGooglePurchaseClient(mClient);
        } else {
            Log.e(TAG, "Unable to start payment flow as we lost reference to the Activity");
            notifyPurchaseFailed();
        }
    }

    public void destroy() {
        if (mClient != null) {
            mClient.endConnection();
        }
    }

    private void connectToGooglePurchaseClient(@NonNull final BadooBillingClient client) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // OK moves on to the sku query, USER_CANCELED maps to onCancelled, and every other
                // code maps to onFailed.
                switch (responseCode) {
                    case BillingClient.BillingResponse.OK:
                        loadSkuDetailsForPurchase(client);
                        break;
                    case BillingClient.BillingResponse.USER_CANCELED:
                        notifyPurchaseCancelled();
                        break;
                    default:
                        notifyPurchaseFailed();
                        break;
                }
            }

            // A disconnect reports nothing to the listener, so the caller hears no result for that
            // attempt.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void loadSkuDetailsForPurchase(@NonNull final BadooBillingClient client) {
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(mSku))
                        .setType(mType)
                        .build(),
                (responseCode, skuDetailsList) -> {
                    switch (responseCode) {
                        case BillingClient.BillingResponse.OK:
                            final Activity activity = mActivityRef.get();
                            // The query asked for exactly one sku, so only the first entry is
                            // used; an empty list is treated as a failure, the same as a lost
                            // activity.
                            final SkuDetails sku =
                                    skuDetailsList.isEmpty() ? null : skuDetailsList.get(0);

                            if (activity != null && sku != null) {
                                launchPaymentRequest(activity, client, sku);
                            } else {
                                Log.e(TAG, "Payment flow failed due to fail to request google sku");
                                notifyPurchaseFailed();
                            }
                            break;
                        case BillingClient.BillingResponse.USER_CANCELED:
                            notifyPurchaseCancelled();
                            break;
                        default:
                            notifyPurchaseFailed();
                    }
                });
    }

    private void launchPaymentRequest(@NonNull Activity activity,
                                      @NonNull BadooBillingClient client,
                                      @NonNull SkuDetails sku) {
        // The transaction ID goes in as developer payload, which is the value GoogleConsumer later
        // matches against its transaction list when consuming, and the value the startup pipeline
        // sends as transaction_id.
        client.launchBillingFlow(activity, BadooBillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setDeveloperPayload(mTransactionId)
                .build());
    }

    /**
     * If the listener has been collected this is a silent no-op.
     */
    private void notifyPurchaseFailed() {
        final GooglePurchaseListener listener = mListenerRef.get();
        if (listener != null) {
            listener.onFailed();
        }
    }

    private void notifyPurchaseCancelled() {
        final GooglePurchaseListener listener = mListenerRef.get();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Listens to result of Google SDK flow and propagates this information onward
     */
    private class GoogleBillingListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            final GooglePurchaseListener listener = mListenerRef.get();
            if (listener != null) {
                processPaymentResponse(listener, responseCode, purchases);
            } else {
                Log.e(TAG, "Unable to process payment result as have lost activity / listener reference");
            }
        }

        private void processPaymentResponse(@NonNull GooglePurchaseListener callback,
                                            int responseCode, @Nullable List<Purchase> purchases) {
            // With OK, onCompleted runs once per returned purchase, so two purchases give two
            // calls, and a null list gives no call at all; any code other than OK or USER_CANCELED
            // ends in onFailed.
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            callback.onCompleted(purchase);
                        }
                    }
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    callback.onCancelled();
                    break;
                default:
                    callback.onFailed();
            }
        }
    }
}
