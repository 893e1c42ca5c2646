package com.android.billingclient.util;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BadooPurchase;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Logging and the reading of the Play Store's answer bundles for the billing client.
 */
public final class BadooBillingHelper {
    private static final String TAG = "BadooBillingHelper";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    private BadooBillingHelper() {
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * The Play Store leaves RESPONSE_CODE out when all is well, so a missing code is 0. It comes as
     * an int or a long; a missing bundle or a code of another type is an error, 6.
     */
    public static int getResponseCodeFromBundle(@Nullable Bundle bundle, String tag) {
        if (bundle == null) {
            logWarn(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            logVerbose(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
            return 0;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return ((Long) responseCode).intValue();
        }
        logWarn(tag, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
        return 6;
    }

    /**
     * The purchase that a finished purchase flow hands back, as a one-element list; null when the
     * bundle holds none or its JSON can't be read.
     */
    @Nullable
    public static List<BadooPurchase> extractPurchases(@Nullable Bundle resultData) {
        String purchaseData = resultData == null ? null : resultData.getString(PURCHASE_DATA);
        if (purchaseData == null) {
            logVerbose(TAG, "No purchase data in the result.");
            return null;
        }
        try {
            return Collections.singletonList(
                    new BadooPurchase(purchaseData, resultData.getString(DATA_SIGNATURE)));
        } catch (JSONException e) {
            logWarn(TAG, "Got an exception trying to decode the purchase: " + e);
            return null;
        }
    }
}
