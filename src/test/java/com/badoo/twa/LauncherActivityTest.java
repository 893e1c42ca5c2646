/*
 * Starts LauncherActivity on Device and checks the Uri that the TWA is opened at: the AppsFlyer
 * device id and the base64 conversion data as query parameters, and the pay-overlay path when an
 * unconsumed purchase waits. Each launch steps the device until Device records the TWA's intent.
 */
package com.badoo.twa;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import host.Device;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final Map<String, String> CONVERSION_DATA = Collections.singletonMap("af_status", "Organic");

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    /** Starts the app while the AppsFlyer SDK reports its conversion data; answers the TWA's Uri. */
    private Uri launch() throws Exception {
        // Cleared so that a second launch waits for its own TWA and not the first's.
        device.twa = null;
        device.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // Reported at every step because BadooLite drops data that arrives before a listener is
        // set; repeating it reaches the listener once startup has set one.
        device.runUntil(() -> {
            ((BadooLite) device.application).onInstallConversionDataLoaded(CONVERSION_DATA);
            return device.twa != null;
        });
        return device.twa.getData();
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    @Test
    public void firstLaunchOpensTheStartUrlWithTheAppsFlyerDataAndALaterOneWithout() throws Exception {
        long start = System.currentTimeMillis();
        Uri first = launch();
        // No advertising id is given here, and the first launch must still open the TWA within 11
        // seconds.
        assertTrue("no advertising id must not hold the start", System.currentTimeMillis() - start < 11000);
        Uri startUrl = Uri.parse(device.application.getString(R.string.start_url));
        assertEquals(startUrl.getHost(), first.getHost());
        assertEquals(startUrl.getPath(), first.getPath());
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(device.application),
                first.getQueryParameter("__appsflyer_device_id"));
        // The conversion data arrives as base64-encoded JSON in __appsflyer_data.
        assertEquals("Organic", new JSONObject(decode(first.getQueryParameter("__appsflyer_data")))
                .getString("af_status"));
        assertNull(first.getQueryParameter("__advertising_id"));
        assertNull(first.getQueryParameter("google_payments_pending_consume"));

        Uri second = launch();
        // A second launch carries no conversion data but keeps the same AppsFlyer device id.
        assertNull(second.getQueryParameter("__appsflyer_data"));
        assertEquals(first.getQueryParameter("__appsflyer_device_id"), second.getQueryParameter("__appsflyer_device_id"));
    }

    @Test
    public void appsFlyerDataIsEmptyWhenTheSdkReportsNoneInTime() throws Exception {
        device.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(() -> {
            // Advances the main looper by a second at each step and reports nothing, so the TWA
            // opens only after time passes, and then with an empty JSON object.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return device.twa != null;
        });
        assertEquals("{}", decode(device.twa.getData().getQueryParameter("__appsflyer_data")));
    }

    @Test
    public void unconsumedPurchaseOpensThePayOverlayWithIt() throws Exception {
        device.playStore.addProduct("gold", INAPP, "1.99", null);
        device.playStore.confirmPurchases(true);
        // With purchases confirmed and this answer for gold with payload t1, the Play Store holds
        // an unconsumed purchase when the app starts.
        device.playStore.answer(new Intent().putExtra("sku", "gold").putExtra("type", INAPP)
                .putExtra("developerPayload", "t1"));
        Uri uri = launch();
        // The path becomes the pay overlay, with a 36-character segment of hex digits and dashes,
        // in place of the start URL's path.
        assertTrue(uri.getPath(), uri.getPath().matches("/pay-overlay/-/-/own-profile/-/[0-9a-f-]{36}/-/13"));
        // The pending purchases come as a base64 JSON array; each entry holds the transaction id
        // taken from the payload, the purchase JSON and its signature.
        JSONObject pending = new JSONArray(decode(uri.getQueryParameter("google_payments_pending_consume")))
                .getJSONObject(0);
        assertEquals("t1", pending.getString("transaction_id"));
        assertEquals("t1", new JSONObject(pending.getString("google_response_json")).getString("developerPayload"));
        assertTrue(pending.has("google_signature"));
    }
}
