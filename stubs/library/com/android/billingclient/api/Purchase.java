/*
 * Replacement for the Play Billing Library 1.x Purchase, which no registry serves:
 * a purchase as the Play Store signed it.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
