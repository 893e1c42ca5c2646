package com.android.billingclient.api;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase as the Play Store hands it back: its JSON and the Play Store's signature of it.
 */
public class BadooPurchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public BadooPurchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    /**
     * The transaction id that the purchase was launched with, or null when it has none.
     */
    @Nullable
    public String getDeveloperPayload() {
        return mParsedJson.optString("developerPayload", null);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public Purchase toPurchase() {
        return new Purchase(mOriginalJson, mSignature);
    }

    /**
     * The answer of a purchases query: a response code and, when it is 0, the purchases.
     */
    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<BadooPurchase> mPurchasesList;

        public PurchasesResult(int responseCode, @Nullable List<BadooPurchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        @Nullable
        public List<BadooPurchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
