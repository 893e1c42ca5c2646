/*
 * Checks how BadooBillingHelper reads the Play Store's answer bundles: the response code for each
 * value type, and the purchase that a finished flow returns.
 */
package com.android.billingclient.util;

import android.os.Bundle;

import com.android.billingclient.api.BadooPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BadooBillingHelperTest {
    private static final String TAG = "test";

    @Test
    public void responseCodeIsZeroWhenLeftOutAndAnErrorWhenUnreadable() {
        Bundle bundle = new Bundle();
        assertEquals(0, BadooBillingHelper.getResponseCodeFromBundle(bundle, TAG));
        // Each put replaces the same key, so one bundle walks through the cases: left out gives 0,
        // an int 7 gives 7, a long 8 is narrowed to 8, a String gives 6, and a null bundle gives
        // 6.
        bundle.putInt("RESPONSE_CODE", 7);
        assertEquals(7, BadooBillingHelper.getResponseCodeFromBundle(bundle, TAG));
        bundle.putLong("RESPONSE_CODE", 8L);
        assertEquals(8, BadooBillingHelper.getResponseCodeFromBundle(bundle, TAG));
        bundle.putString("RESPONSE_CODE", "1");
        assertEquals(6, BadooBillingHelper.getResponseCodeFromBundle(bundle, TAG));
        assertEquals(6, BadooBillingHelper.getResponseCodeFromBundle(null, TAG));
    }

    @Test
    public void extractsThePurchaseThatTheFlowHandsBack() {
        Bundle result = new Bundle();
        result.putString("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"token\",\"developerPayload\":\"t1\"}");
        result.putString("INAPP_DATA_SIGNATURE", "signature");
        List<BadooPurchase> purchases = BadooBillingHelper.extractPurchases(result);
        assertEquals(1, purchases.size());
        assertEquals("token", purchases.get(0).getPurchaseToken());
        assertEquals("t1", purchases.get(0).getDeveloperPayload());
        assertEquals("signature", purchases.get(0).getSignature());

        // Truncated JSON makes the BadooPurchase constructor throw, which extractPurchases turns
        // into null, as it does for a bundle without purchase data and for no bundle at all.
        result.putString("INAPP_PURCHASE_DATA", "{\"purchaseToken\":");
        assertNull(BadooBillingHelper.extractPurchases(result));
        assertNull(BadooBillingHelper.extractPurchases(new Bundle()));
        assertNull(BadooBillingHelper.extractPurchases(null));
    }
}
