/*
 * Replacement for the Play Billing Library 1.x SkuDetails, which no registry serves:
 * a product of the Play Store's catalogue, read from the JSON that getSkuDetails hands back.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class SkuDetails {
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getType() {
        return mParsedJson.optString("type");
    }

    /**
     * A rewarded product carries the token that its reward is loaded with.
     */
    public boolean isRewarded() {
        return mParsedJson.has("rewardToken");
    }

    public String rewardToken() {
        return mParsedJson.optString("rewardToken");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mParsedJson;
    }

    static class SkuDetailsResult {
        private final int mResponseCode;
        private final List<SkuDetails> mSkuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            mResponseCode = responseCode;
            mSkuDetailsList = skuDetailsList;
        }

        int getResponseCode() {
            return mResponseCode;
        }

        List<SkuDetails> getSkuDetailsList() {
            return mSkuDetailsList;
        }
    }
}
