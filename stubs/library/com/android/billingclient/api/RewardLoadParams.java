/*
 * Replacement for the Play Billing Library 1.x RewardLoadParams, which no registry serves:
 * the rewarded product whose reward loadRewardedSku loads.
 */
package com.android.billingclient.api;

public class RewardLoadParams {
    private SkuDetails mSkuDetails;

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final RewardLoadParams mParams = new RewardLoadParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public RewardLoadParams build() {
            return mParams;
        }
    }
}
