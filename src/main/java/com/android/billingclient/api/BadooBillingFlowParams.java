package com.android.billingclient.api;

/**
 * What a purchase flow buys: the product's SKU details and the developer payload that the
 * purchase carries.
 */
public class BadooBillingFlowParams {
    private SkuDetails mSkuDetails;
    private String mDeveloperPayload;

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getSku() {
        return mSkuDetails == null ? null : mSkuDetails.getSku();
    }

    public String getSkuType() {
        return mSkuDetails == null ? null : mSkuDetails.getType();
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /**
     * The app replaces no subscription, names no account and runs no VR flow, so the flow's
     * extra params keep their defaults.
     */
    public String getOldSku() {
        return null;
    }

    public int getReplaceSkusProrationMode() {
        return 0;
    }

    public String getAccountId() {
        return null;
    }

    public boolean getVrPurchaseFlow() {
        return false;
    }

    public boolean hasExtraParams() {
        return false;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BadooBillingFlowParams mParams = new BadooBillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            mParams.mDeveloperPayload = developerPayload;
            return this;
        }

        public BadooBillingFlowParams build() {
            return mParams;
        }
    }
}
