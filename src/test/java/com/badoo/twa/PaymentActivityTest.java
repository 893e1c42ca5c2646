package com.badoo.twa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Device;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * The result URL is encoded so its own slashes and colon stay inside one query value; the
     * tests expect its path, /paid, on the reopened TWA.
     */
    private static final String RESULT_URL = "result_url_param=" + Uri.encode("https://twa.example/paid");

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.playStore.addProduct("gold", INAPP, "1.99", null);
        device.playStore.addProduct("vip", SUBS, "9.99", null);
    }

    private PaymentActivity open(String query) {
        return device.start(PaymentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("twapayment://payment?" + query)));
    }

    /** Opens the deep link and answers the Uri that the TWA is reopened at. */
    private Uri pay(String query) throws Exception {
        open(query);
        // Steps the device until the TWA is started again and answers the Uri of that start.
        return device.runUntilTwa().getData();
    }

    private void consume(String query) throws Exception {
        PaymentActivity activity = open(query);
        // A consume link is awaited through the activity finishing rather than through a TWA
        // start.
        device.runUntil(activity::isFinishing);
    }

    private List<String> ownedPayloads(String type) throws Exception {
        // Reads what the Play Store owns through its getPurchases call, with API version 3 and no
        // continuation token, and takes developerPayload from each purchase's JSON.
        Bundle owned = device.playStore.getPurchases(3, device.application.getPackageName(), type, null);
        List<String> payloads = new ArrayList<>();
        for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            payloads.add(new JSONObject(json).getString("developerPayload"));
        }
        return payloads;
    }

    @Test
    public void confirmedPurchaseReopensTheTwaWithThePurchase() throws Exception {
        device.playStore.confirmPurchases(true);
        Uri result = pay("sku_param=gold&transaction_id_param=t1&" + RESULT_URL);
        assertEquals("/paid", result.getPath());
        // A completed purchase sets success to 1 and cancelled to 0, and passes the transaction id
        // back as transaction_id.
        assertEquals("1", result.getQueryParameter("google_payment_success"));
        assertEquals("0", result.getQueryParameter("google_payment_cancelled"));
        assertEquals("t1", result.getQueryParameter("transaction_id"));
        // google_response_json is the purchase's JSON in base64, and google_signature matches the
        // signature that the Play Store keeps for the owned purchase.
        JSONObject json = new JSONObject(new String(Base64.decode(
                result.getQueryParameter("google_response_json"), Base64.DEFAULT)));
        assertEquals("gold", json.getString("productId"));
        assertEquals("t1", json.getString("developerPayload"));
        Bundle owned = device.playStore.getPurchases(3, device.application.getPackageName(), INAPP, null);
        assertEquals(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0),
                result.getQueryParameter("google_signature"));
    }

    @Test
    public void unpaidSubscriptionReopensTheTwaCancelled() throws Exception {
        // Without confirmPurchases the flow is cancelled: cancelled is 1, there is no signature,
        // and no subscription is owned afterwards.
        Uri result = pay("sku_param=vip&is_subscription=true&transaction_id_param=t2&" + RESULT_URL);
        assertEquals("0", result.getQueryParameter("google_payment_success"));
        assertEquals("1", result.getQueryParameter("google_payment_cancelled"));
        assertEquals("t2", result.getQueryParameter("transaction_id"));
        assertNull(result.getQueryParameter("google_signature"));
        assertEquals(new ArrayList<String>(), ownedPayloads(SUBS));
    }

    @Test
    public void missingSkuOrTransactionIdReopensTheTwaFailed() throws Exception {
        // A link that lacks either the sku or the transaction id still reopens the TWA, with both
        // success and cancelled at 0.
        for (String query : asList("transaction_id_param=t3&" + RESULT_URL, "sku_param=gold&" + RESULT_URL)) {
            Uri result = pay(query);
            assertEquals(query, "0", result.getQueryParameter("google_payment_success"));
            assertEquals(query, "0", result.getQueryParameter("google_payment_cancelled"));
        }
    }

    @Test
    public void consumeAllConsumesEveryInAppPurchase() throws Exception {
        device.playStore.confirmPurchases(true);
        pay("sku_param=gold&transaction_id_param=a&" + RESULT_URL);
        pay("sku_param=gold&transaction_id_param=b&" + RESULT_URL);
        // consume_all=true consumes both gold purchases, so no in-app purchase stays owned.
        consume("consume_all=true");
        assertEquals(new ArrayList<String>(), ownedPayloads(INAPP));
    }

    @Test
    public void consumeTransactionConsumesOnlyThoseTransactions() throws Exception {
        device.playStore.confirmPurchases(true);
        for (String transaction : asList("a", "b", "c")) {
            pay("sku_param=gold&transaction_id_param=" + transaction + "&" + RESULT_URL);
        }
        // Here transaction_id_param takes a comma-separated list; only a and b, whose payloads
        // match, are consumed.
        consume("consume_transaction=true&transaction_id_param=a,b");
        assertEquals(asList("c"), ownedPayloads(INAPP));
    }
}
