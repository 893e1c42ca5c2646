/*
 * Replacement for the Play Billing Library 1.x PriceChangeFlowParams, which no registry serves:
 * the subscription whose new price launchPriceChangeConfirmationFlow confirms.
 */
package com.android.billingclient.api;

public class PriceChangeFlowParams {
    private SkuDetails mSkuDetails;

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PriceChangeFlowParams mParams = new PriceChangeFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public PriceChangeFlowParams build() {
            return mParams;
        }
    }
}
