/*
 * Replacement for the Play Billing Library 1.x BillingClient, which no registry serves:
 * the response codes and SKU types that this project uses.
 */
package com.android.billingclient.api;

public abstract class BillingClient {

    /**
     * Response codes of the Play Store's billing service.
     */
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
