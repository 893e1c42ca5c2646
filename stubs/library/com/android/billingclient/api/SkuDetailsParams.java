/*
 * Replacement for the Play Billing Library 1.x SkuDetailsParams, which no registry serves:
 * the type and SKUs of a querySkuDetailsAsync call.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private String mSkuType;
    private List<String> mSkusList;

    public String getSkuType() {
        return mSkuType;
    }

    public List<String> getSkusList() {
        return mSkusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
