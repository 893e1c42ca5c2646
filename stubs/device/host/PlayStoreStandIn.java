/*
 * Host stand-in for the Play Store's billing service (package com.android.vending), which no
 * machine here has: not the real service, a plain in-memory one that lets the app's billing client
 * run. Tests and the start example install it as a device has it; the app never names it. It
 * answers unpaid: a purchase or price change goes through only after a test's own call to
 * confirmPurchases(true).
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Serves the app's billing calls from in-memory maps instead of the Play Store: the catalogue,
 * owned purchases and history live only in this object, and the purchase screen it hands out is
 * answered by answer() from the test's confirmPurchases choice, not by a user.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String SCREEN = "com.android.vending.billing.SCREEN";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Application mApplication;
    private final PrivateKey mSigningKey;
    private final Map<String, Integer> mMaxApiVersion = new HashMap<>();
    private final Map<String, JSONObject> mCatalogue = new HashMap<>();
    /** Owned purchases by token, and every purchase ever made, consumed ones included. */
    private final Map<String, Owned> mOwned = new LinkedHashMap<>();
    private final List<Owned> mHistory = new ArrayList<>();
    private boolean mConfirm;
    private int mScreens;

    private static final class Owned {
        final String type;
        final JSONObject json;
        final String signature;

        Owned(String type, JSONObject json, String signature) {
            this.type = type;
            this.json = json;
            this.signature = signature;
        }
    }

    private PlayStoreStandIn(Application application) throws Exception {
        mApplication = application;
        // A fresh key per instance signs purchases here, unlike the Play Store, which signs with
        // the app's own licensing key, so these signatures never verify against the app's public
        // key.
        mSigningKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    }

    /**
     * Makes the stand-in the service that resolves and binds for the billing intent.
     */
    public static PlayStoreStandIn install(Application application) throws Exception {
        PlayStoreStandIn store = new PlayStoreStandIn(application);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(application.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(BIND));
        Intent bind = new Intent(BIND).setPackage(PACKAGE).setComponent(SERVICE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, store);
        return store;
    }

    /** Versions 3 to 8 are supported for each type unless a test lowers the highest. */
    public synchronized void setMaxApiVersion(String type, int version) {
        mMaxApiVersion.put(type, version);
    }

    /** Puts a product in the catalogue; a rewarded one carries its reward token. */
    public synchronized void addProduct(String sku, String type, String price, String rewardToken)
            throws JSONException {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).putOpt("rewardToken", rewardToken));
    }

    /** The test's own call: whether the purchase and price change screens are confirmed. */
    public synchronized void confirmPurchases(boolean confirm) {
        mConfirm = confirm;
    }

    public static boolean isScreen(Intent intent) {
        return SCREEN.equals(intent.getAction());
    }

    /**
     * The answer of the purchase or subscription management screen that the intent opened: unpaid
     * (1) unless confirmed; a confirmed purchase becomes an owned one, signed by the stand-in.
     */
    public synchronized Intent answer(Intent screen) throws Exception {
        if (!mConfirm) {
            return new Intent().putExtra(RESPONSE_CODE, 1);
        }
        Intent answer = new Intent().putExtra(RESPONSE_CODE, 0);
        String sku = screen.getStringExtra("sku");
        if (screen.getBooleanExtra("priceChange", false)) {
            return answer;
        }
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", mApplication.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .putOpt("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mSigningKey);
        signer.update(purchase.toString().getBytes());
        Owned owned = new Owned(screen.getStringExtra("type"), purchase,
                Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        mOwned.put(purchase.getString("purchaseToken"), owned);
        mHistory.add(owned);
        return answer.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", owned.signature);
    }

    /** Hands the screen's answer to the ProxyBillingActivity that started it, as the device does. */
    public void answer(Intent screen, Activity proxy) throws Exception {
        Intent answer = answer(screen);
        int resultCode = answer.getIntExtra(RESPONSE_CODE, 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode,
                resultCode, answer);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        Integer max = mMaxApiVersion.get(type);
        return apiVersion >= 3 && apiVersion <= (max == null ? 8 : max) ? 0 : 3;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = mCatalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, new Bundle());
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        // oldSkus is ignored here, so the old subscription stays owned and this is a plain
        // purchase of newSku, unlike the Play Store, which replaces the old subscriptions.
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    /**
     * A buy intent for a catalogue product of that type (4 for another); with a reward token, 5
     * unless it is the product's.
     */
    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                                                       String type, String developerPayload, Bundle extraParams) {
        JSONObject product = mCatalogue.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(4);
        }
        String rewardToken = extraParams.getString("rewardToken");
        if (rewardToken != null && !rewardToken.equals(product.optString("rewardToken"))) {
            return response(5);
        }
        return screen("BUY_INTENT", new Intent(SCREEN).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload));
    }

    @Override
    public synchronized Bundle getSubscriptionManagementIntent(int apiVersion, String packageName, String sku,
                                                               String type, Bundle extraParams) {
        for (Owned owned : mOwned.values()) {
            if (type.equals(owned.type) && sku.equals(owned.json.optString("productId"))) {
                return screen("SUBS_MANAGEMENT_INTENT", new Intent(SCREEN).putExtra("sku", sku)
                        .putExtra("priceChange", true));
            }
        }
        return response(8);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored, and every owned purchase of the type comes back in one
        // bundle with no INAPP_CONTINUATION_TOKEN, whereas the Play Store may split a long list
        // into pages.
        return purchases(type, mOwned.values());
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                                  String continuationToken, Bundle extraParams) {
        return purchases(type, mHistory);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    private Bundle purchases(String type, Iterable<Owned> purchases) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned owned : purchases) {
            if (type.equals(owned.type)) {
                skus.add(owned.json.optString("productId"));
                data.add(owned.json.toString());
                signatures.add(owned.signature);
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private Bundle screen(String key, Intent screen) {
        Bundle bundle = response(0);
        bundle.putParcelable(key, PendingIntent.getActivity(mApplication, ++mScreens,
                screen.setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }
}
