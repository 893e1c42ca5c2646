/*
 * Tests the billing client against the Play Store that Device provides: each helper starts an
 * async call, then steps the device until a callback stores a code. The catalogue set up before
 * each test holds three in-app products and one subscription, and purchases complete only once
 * confirmPurchases(true) is set. Codes carry the library's BillingResponse meanings, such as 0 OK,
 * 5 DEVELOPER_ERROR and 8 ITEM_NOT_OWNED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import host.Device;
import host.PlayStoreStandIn;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadooBillingClientTest {
    /**
     * Marks "no answer yet"; Integer.MIN_VALUE is used because real codes include 0 and negatives
     * such as -2, so neither could mark waiting.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private Device device;
    private BadooBillingClient client;
    private final AtomicInteger updateCode = new AtomicInteger(NONE);
    /**
     * The list that the purchases listener heard last; buy leaves it set for the assertions after
     * it.
     */
    private List<Purchase> updatedPurchases;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.playStore.addProduct("gold", INAPP, "1.99", null);
        device.playStore.addProduct("silver", INAPP, "0.99", null);
        device.playStore.addProduct("vip", SUBS, "9.99", null);
        // The free product carries a reward token, which rewardedSkuIsLoadedWithItsToken needs in
        // order to load it.
        device.playStore.addProduct("bonus", INAPP, "0.00", "reward-token");
        client = newClient();
    }

    private BadooBillingClient newClient() {
        // Every client built here writes the listener's code and list into the shared fields, so a
        // second client such as older reports there too.
        return BadooBillingClient.newBuilder(device.application).setListener((responseCode, purchases) -> {
            updatedPurchases = purchases;
            updateCode.set(responseCode);
        }).build();
    }

    private int connect(BadooBillingClient client) throws Exception {
        AtomicInteger code = new AtomicInteger(NONE);
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                code.set(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Setup answers asynchronously, so the device is stepped until the listener has stored a
        // code.
        device.runUntil(() -> code.get() != NONE);
        return code.get();
    }

    private List<SkuDetails> query(List<String> skus, String type, AtomicInteger code) throws Exception {
        AtomicReference<List<SkuDetails>> details = new AtomicReference<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build(),
                (responseCode, list) -> {
                    details.set(list);
                    code.set(responseCode);
                });
        device.runUntil(() -> code.get() != NONE);
        return details.get();
    }

    private SkuDetails details(String sku, String type) throws Exception {
        // Asks for one sku and takes the first entry, so a sku that is missing from the catalogue
        // or of another type throws instead of returning null.
        return query(singletonList(sku), type, new AtomicInteger(NONE)).get(0);
    }

    /** Runs the billing flow for the sku; answers what the purchases listener hears. */
    private int buy(String sku, String type, String payload) throws Exception {
        SkuDetails details = details(sku, type);
        // Cleared after the details query, so the wait below stops only on this flow's answer and
        // not on one left by an earlier buy.
        updateCode.set(NONE);
        Activity activity = device.start(Activity.class, new Intent());
        // launchBillingFlow answers 0 at once when the flow starts; the purchase result comes
        // later through the purchases listener.
        assertEquals(0, client.launchBillingFlow(activity, BadooBillingFlowParams.newBuilder()
                .setSkuDetails(details).setDeveloperPayload(payload).build()));
        device.runUntil(() -> updateCode.get() != NONE);
        return updateCode.get();
    }

    private List<String> payloads(List<BadooPurchase> purchases) {
        List<String> payloads = new ArrayList<>();
        for (BadooPurchase purchase : purchases) {
            payloads.add(purchase.getDeveloperPayload());
        }
        return payloads;
    }

    @Test
    public void connectsToThePlayStoreUntilTheConnectionEnds() throws Exception {
        assertEquals(0, connect(client));
        assertTrue(client.isReady());
        client.endConnection();
        assertFalse(client.isReady());
        // After endConnection the same client answers 5 to a new connection, so an ended client is
        // not reconnected.
        assertEquals(5, connect(client));
    }

    @Test
    public void connectionIsUnavailableWithoutThePlayStore() throws Exception {
        // Without the Play Store's billing service to bind, setup answers 3, BILLING_UNAVAILABLE,
        // and the client stays not ready.
        shadowOf(device.application.getPackageManager()).removeService(PlayStoreStandIn.SERVICE);
        assertEquals(3, connect(client));
        assertFalse(client.isReady());
    }

    @Test
    public void featuresFollowTheVersionsThatThePlayStoreSupports() throws Exception {
        connect(client);
        List<String> features = asList("subscriptions", "subscriptionsUpdate", "subscriptionsOnVr",
                "inAppItemsOnVr", "priceChangeConfirmation");
        for (String feature : features) {
            assertEquals(feature, 0, client.isFeatureSupported(feature));
        }
        // A feature name that the client doesn't know answers 5, not -2.
        assertEquals(5, client.isFeatureSupported("unknown"));

        // A new client connects after these caps are set. With subscriptions capped at 4 and
        // in-app at 6, only the basic subscriptions feature stays supported, and each of the
        // others answers -2, FEATURE_NOT_SUPPORTED.
        device.playStore.setMaxApiVersion(SUBS, 4);
        device.playStore.setMaxApiVersion(INAPP, 6);
        BadooBillingClient older = newClient();
        connect(older);
        List<Integer> answers = new ArrayList<>();
        for (String feature : features) {
            answers.add(older.isFeatureSupported(feature));
        }
        assertEquals(asList(0, -2, -2, -2, -2), answers);
    }

    @Test
    public void skuDetailsAreTheCatalogueSkusOfTheType() throws Exception {
        connect(client);
        AtomicInteger code = new AtomicInteger(NONE);
        // Of gold, silver, vip and unknown asked as in-app, only gold and silver come back, in
        // that order: vip is a subscription and unknown isn't in the catalogue.
        List<SkuDetails> details = query(asList("gold", "silver", "vip", "unknown"), INAPP, code);
        assertEquals(0, code.get());
        assertEquals(2, details.size());
        assertEquals("gold", details.get(0).getSku());
        assertEquals("silver", details.get(1).getSku());

        code.set(NONE);
        // An empty sku type is refused with 5.
        query(singletonList("gold"), "", code);
        assertEquals(5, code.get());
    }

    @Test
    public void purchasesAreOwnedByTypeAndTheHistoryKeepsConsumedOnes() throws Exception {
        connect(client);
        // Without this the flows end as cancelled, as the cancelled-flow test shows; here every
        // buy completes.
        device.playStore.confirmPurchases(true);
        buy("gold", INAPP, "t1");
        buy("silver", INAPP, "t2");
        buy("vip", SUBS, "t3");
        BadooPurchase.PurchasesResult owned = client.queryPurchases(INAPP);
        assertEquals(0, owned.getResponseCode());
        // Only the in-app purchases are owned under INAPP, in the order bought; the subscription
        // t3 is left out.
        assertEquals(asList("t1", "t2"), payloads(owned.getPurchasesList()));

        AtomicInteger consumed = new AtomicInteger(NONE);
        client.consumeAsync(owned.getPurchasesList().get(0).getPurchaseToken(), (code, token) -> consumed.set(code));
        device.runUntil(() -> consumed.get() != NONE);
        assertEquals(asList("t2"), payloads(client.queryPurchases(INAPP).getPurchasesList()));

        AtomicReference<List<Purchase>> history = new AtomicReference<>();
        client.queryPurchaseHistoryAsync(INAPP, (code, purchases) -> history.set(purchases));
        device.runUntil(() -> history.get() != null);
        // The history still holds both in-app purchases, t1 first, although t1 was consumed and
        // queryPurchases no longer lists it.
        assertEquals(2, history.get().size());
        assertTrue(history.get().get(0).getOriginalJson().contains("\"t1\""));
    }

    @Test
    public void billingFlowAnswersCancelledWhenUnpaidAndThePurchaseWhenConfirmed() throws Exception {
        connect(client);
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, buy("gold", INAPP, "t1"));
        // A cancelled flow hands the listener an empty list, not null.
        assertTrue(updatedPurchases.isEmpty());

        device.playStore.confirmPurchases(true);
        assertEquals(BillingClient.BillingResponse.OK, buy("gold", INAPP, "t1"));
        Purchase purchase = updatedPurchases.get(0);
        JSONObject json = new JSONObject(purchase.getOriginalJson());
        assertEquals("gold", json.getString("productId"));
        assertEquals("t1", json.getString("developerPayload"));
        BadooPurchase owned = client.queryPurchases(INAPP).getPurchasesList().get(0);
        // The purchase that the listener hears is the one that queryPurchases then reports, with
        // the same JSON and signature.
        assertEquals(owned.getOriginalJson(), purchase.getOriginalJson());
        assertEquals(owned.getSignature(), purchase.getSignature());
    }

    @Test
    public void billingFlowAnswersTheErrorOfAnUnknownSku() throws Exception {
        connect(client);
        SkuDetails unknown = new SkuDetails("{\"productId\":\"unknown\",\"type\":\"inapp\"}");
        Activity activity = device.start(Activity.class, new Intent());
        // A sku that isn't in the catalogue fails at launch with 4, ITEM_UNAVAILABLE, and the
        // purchases listener hears the same code without any stepping of the device.
        assertEquals(4, client.launchBillingFlow(activity,
                BadooBillingFlowParams.newBuilder().setSkuDetails(unknown).build()));
        assertEquals(4, updateCode.get());
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned() throws Exception {
        connect(client);
        device.playStore.confirmPurchases(true);
        buy("gold", INAPP, "t1");
        String token = client.queryPurchases(INAPP).getPurchasesList().get(0).getPurchaseToken();
        List<Integer> codes = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        ConsumeResponseListener listener = (code, purchaseToken) -> {
            codes.add(code);
            tokens.add(purchaseToken);
        };
        client.consumeAsync(token, listener);
        device.runUntil(() -> codes.size() == 1);
        client.consumeAsync(token, listener);
        device.runUntil(() -> codes.size() == 2);
        // An empty token is refused at once with 5, so no wait follows. The codes trace 0 for the
        // first consume, 8 for the repeat and 5 for the empty token, each answer echoing its
        // token.
        client.consumeAsync("", listener);
        assertEquals(asList(0, 8, 5), codes);
        assertEquals(asList(token, token, ""), tokens);
        assertTrue(client.queryPurchases(INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void priceChangeIsConfirmedForAnOwnedSubscription() throws Exception {
        connect(client);
        device.playStore.confirmPurchases(true);
        buy("vip", SUBS, "t1");
        AtomicInteger code = new AtomicInteger(NONE);
        Activity activity = device.start(Activity.class, new Intent());
        client.launchPriceChangeConfirmationFlow(activity,
                PriceChangeFlowParams.newBuilder().setSkuDetails(details("vip", SUBS)).build(), code::set);
        device.runUntil(() -> code.get() != NONE);
        assertEquals(0, code.get());

        // Params without sku details are refused at once with 5, before any flow starts.
        client.launchPriceChangeConfirmationFlow(activity, PriceChangeFlowParams.newBuilder().build(), code::set);
        assertEquals(5, code.get());
    }

    @Test
    public void rewardedSkuIsLoadedWithItsToken() throws Exception {
        connect(client);
        AtomicInteger code = new AtomicInteger(NONE);
        // Uses the queried details of bonus, the product that was added with a reward token;
        // loading with them answers 0.
        client.loadRewardedSku(RewardLoadParams.newBuilder().setSkuDetails(details("bonus", INAPP)).build(),
                code::set);
        device.runUntil(() -> code.get() != NONE);
        assertEquals(0, code.get());
    }
}
