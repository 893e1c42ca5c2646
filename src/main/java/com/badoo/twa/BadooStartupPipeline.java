package com.badoo.twa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Consumer;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BadooPurchase;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup pipeline that gathers all the data necessary for startup, with an overall
 * timeout of 12s to complete the request.
 */
public class BadooStartupPipeline {
    private static final String TAG = BadooStartupPipeline.class.getSimpleName();

    private static final long OVERALL_STARTUP_TIMEOUT = 12000;
    private static final long APPSFLYER_TIMEOUT = 10000;
    private static final String PREFS_KEY = "first_launch_store";
    private static final String FIRST_LAUNCH_KEY = "is_first_launch";
    private static final String ADVERTISING_ID_PARAM = "__advertising_id";
    private static final String APPSFLYER_DATA_PARAM = "__appsflyer_data";
    private static final String APPSFLYER_ID_PARAM = "__appsflyer_device_id";
    private static final String GOOGLE_UNCONSUMED_PARAM = "google_payments_pending_consume";
    private static final String GOOGLE_OVERRIDE_URL = "/pay-overlay/-/-/own-profile/-/%1$s/-/13";

    private static final String TRANSACTION_ID_FIELD = "transaction_id";
    private static final String JSON_FIELD = "google_response_json";
    private static final String SIGNATURE_FIELD = "google_signature";

    @NonNull
    private final Activity mActivity;

    @NonNull
    private final Handler mHandler = new Handler();

    @NonNull
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public BadooStartupPipeline(@NonNull Activity activity) {
        mActivity = activity;
    }

    public void prepareStartup(@NonNull final StartupResponse callback) {
        final boolean firstLaunch = isFirstLaunch();

        // Entries written to params are read by the executor thread after the latch wait, while the
        // callbacks that write them run on other threads. ConcurrentHashMap makes those writes
        // visible to the reader.
        final Map<String, String> params = new ConcurrentHashMap<>();
        // The flag is set in the purchases callback and read after the latch wait on the executor
        // thread.
        final AtomicBoolean hasUnconsumedPurchases = new AtomicBoolean(false);

        params.put(APPSFLYER_ID_PARAM, AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));

        /**
         * Since we have multiple operations to complete, we launch them in a different thread,
         * and use CountDownLatch to monitor when all operations have been completed.
         */
        mExecutor.submit(() -> {
            // There is one count per fetch below, and each callback must count down exactly once.
            // A missing count makes the wait run the full 12 s. The AppsFlyer data is fetched on
            // the first launch only.
            final CountDownLatch latch = new CountDownLatch(firstLaunch ? 3 : 2);

            if (firstLaunch) {
                collectAppsFlyerData(appsFlyerMap -> {
                    params.put(APPSFLYER_DATA_PARAM, createBase64Json(appsFlyerMap));
                    setFirstLaunchCompleted();
                    latch.countDown();
                });
            }

            fetchAdvertisingId(advertisingId -> {
                if (advertisingId != null) {
                    params.put(ADVERTISING_ID_PARAM, advertisingId);
                }
                latch.countDown();
            });

            fetchUnconsumedPurchases(jsonArray -> {
                if (jsonArray.length() != 0) {
                    hasUnconsumedPurchases.set(true);
                    params.put(GOOGLE_UNCONSUMED_PARAM, createBase64Json(jsonArray));
                }
                latch.countDown();
            });

            /**
             * This latch will execute after all the countdowns have been called. If it times out,
             * the rest of the data won't be available.
             */
            try {
                // The wait ends after the last count or after 12 s. Either way the code continues
                // with whatever params hold at that moment, and a late callback no longer affects
                // the result.
                latch.await(OVERALL_STARTUP_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }

            // The URL is produced only when at least one unconsumed purchase was found. The format
            // fills %1$s with a fresh random UUID, giving for example
            // "/pay-overlay/-/-/own-profile/-/<uuid>/-/13".
            final String portalPurchaseUrl = hasUnconsumedPurchases.get() ?
                    String.format(GOOGLE_OVERRIDE_URL, UUID.randomUUID().toString()) : null;

            // The result is delivered on the handler's thread rather than the executor thread.
            mHandler.post(() -> {
                callback.accept(params, portalPurchaseUrl);
            });
        });
    }

    /**
     * Collects AppsFlyer data once.
     *
     * The way it works is that we start listening to the callback and give ourselves 10 seconds to
     * receive a callback, after which we stop listening and return an empty map.
     *
     * @param callback callback to execute once data is collected. Callback will be executed
     *                 even if no data was collected
     */
    private void collectAppsFlyerData(@NonNull Consumer<Map<String, String>> callback) {
        // Listener registration and the timeout both run on the handler thread. Whichever fires
        // first clears the listener, so the callback is invoked once. It receives either the
        // AppsFlyer map or an empty map after 10 s.
        mHandler.post(() -> {
            final BadooLite application = (BadooLite) mActivity.getApplication();
            final Runnable timeout = () -> {
                application.setAppsFlyerListener(null);
                callback.accept(Collections.emptyMap());
            };
            // On data, the pending timeout is removed before delivery so the empty-map path cannot
            // follow.
            application.setAppsFlyerListener(appsFlyerMap -> {
                application.setAppsFlyerListener(null);
                mHandler.removeCallbacks(timeout);
                mHandler.post(() -> callback.accept(appsFlyerMap));
            });
            mHandler.postDelayed(timeout, APPSFLYER_TIMEOUT);
        });
    }

    private void fetchAdvertisingId(@NonNull Consumer<String> callback) {
        mExecutor.submit(() -> {
            String result = null;
            try {
                // getAdvertisingIdInfo blocks, so it runs on an executor thread. Any failure
                // leaves the id null, and the callback is still posted.
                result = AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId();
            } catch (Throwable error) {
            }
            final String advertisingId = result;
            mHandler.post(() -> callback.accept(advertisingId));
        });
    }

    /**
     * Fetches unconsumed in-app purchases and encodes each of them as a JSON object.
     */
    private void fetchUnconsumedPurchases(@NonNull Consumer<JSONArray> callback) {
        final GoogleConsumer googleConsumer = new GoogleConsumer();
        // The callback receives a non-null list, because GoogleConsumer substitutes an empty list.
        // A purchase that fails to encode is logged and left out of the array.
        googleConsumer.fetchUnconsumed(mActivity, items -> {
            final JSONArray purchasesArray = new JSONArray();

            for (BadooPurchase item : items) {
                final JSONObject jsonObject = new JSONObject();
                try {
                    // The developer payload is the transaction id attached by
                    // GooglePurchasePerformer when the billing flow was launched.
                    jsonObject.put(TRANSACTION_ID_FIELD, item.getDeveloperPayload());
                    jsonObject.put(JSON_FIELD, item.getOriginalJson());
                    jsonObject.put(SIGNATURE_FIELD, item.getSignature());
                    purchasesArray.put(jsonObject);
                } catch (JSONException e) {
                    Log.e(TAG, "Error encoding json", e);
                }
            }

            callback.accept(purchasesArray);
        });
    }

    private String createBase64Json(@NonNull Map<String, String> map) {
        final JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            // Base64.DEFAULT wraps lines every 76 characters and appends a newline.
            return Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
        } catch (JSONException | RuntimeException error) {
            Log.e(TAG, "Error creating json", error);
            return null;
        }
    }

    private String createBase64Json(@NonNull JSONArray jsonArray) {
        try {
            return Base64.encodeToString(jsonArray.toString().getBytes(), Base64.DEFAULT);
        } catch (Throwable error) {
            Log.e(TAG, "Error creating json", error);
            return null;
        }
    }

    private void setFirstLaunchCompleted() {
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply();
    }

    private boolean isFirstLaunch() {
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        // Returns true until setFirstLaunchCompleted has stored false; apply() writes that value
        // asynchronously.
        return prefs.getBoolean(FIRST_LAUNCH_KEY, true);
    }

    /**
     * url is non-null only when unconsumed purchases were found.
     */
    public interface StartupResponse {
        void accept(@NonNull Map<String, String> params, @Nullable String url);
    }
}
