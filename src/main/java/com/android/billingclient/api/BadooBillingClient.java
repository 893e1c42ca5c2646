package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * The app's billing client: the calls of the Play Billing Library 1.x client, with purchases
 * carried as {@link BadooPurchase}. {@link BadooBillingClientImpl} does the work.
 */
public abstract class BadooBillingClient {

    public abstract int isFeatureSupported(String feature);

    public abstract boolean isReady();

    public abstract void startConnection(@NonNull BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void launchPriceChangeConfirmationFlow(Activity activity,
                                                           PriceChangeFlowParams priceChangeFlowParams,
                                                           @NonNull PriceChangeConfirmationListener listener);

    public abstract int launchBillingFlow(Activity activity, BadooBillingFlowParams params);

    public abstract BadooPurchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void loadRewardedSku(RewardLoadParams params, RewardResponseListener listener);

    @UiThread
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Nothing in the app sets the child-directed or under-age-of-consent flags, so both are 0
         * and stay out of reward requests.
         */
        @UiThread
        public BadooBillingClient build() {
            return new BadooBillingClientImpl(mContext, 0, 0, mListener);
        }
    }
}
