/*
 * Implements a billing client on top of the store's in-app billing binder service. startConnection
 * binds to the service, and BillingServiceConnection then probes which API versions it supports on
 * a worker thread and moves the client to CONNECTED. The public request methods check isReady
 * before calling the service. Blocking service calls run on an executor created by executeAsync,
 * which also arms a main-thread watchdog that cancels slow tasks. Synchronous methods wait on the
 * returned Future, while the ...Async methods hand results to listeners through postToUiThread.
 * Purchase and price-change flows start ProxyBillingActivity with a PendingIntent from the service
 * and get the outcome through a ResultReceiver on the main-thread handler.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.util.BadooBillingHelper;
import com.android.vending.billing.IInAppBillingService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Holds one connection lifecycle. startConnection moves DISCONNECTED to CONNECTING, the version
 * probe ends in CONNECTED or back in DISCONNECTED, and endConnection sets CLOSED, after which
 * startConnection only reports 5.
 */
class BadooBillingClientImpl extends BadooBillingClient {
    private static final String TAG = "BadooBillingClient";
    /**
     * Deadline for the ...Async methods and the connection probe; the watchdog in executeAsync
     * fires at 95% of it, 28500 ms.
     */
    private static final long ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * Largest number of SKUs sent in one getSkuDetails call; querySkuDetailsInternal splits longer
     * lists into batches of this size.
     */
    private static final int MAX_SKU_DETAILS_ITEMS_PER_REQUEST = 20;
    /**
     * Deadline for calls whose caller blocks on Future.get. The watchdog fires at 4750 ms, before
     * get's own 5000 ms limit, so a slow call usually ends in CancellationException rather than
     * TimeoutException; callers handle both together.
     */
    private static final long SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS = 5000;
    /**
     * Sent as the libraryVersion extra on the bind intent and in the request bundles.
     */
    private static final String LIBRARY_VERSION = "1.2.2";

    /**
     * The connection probe counts down from MAX_IAP_VERSION to MIN_IAP_VERSION, asking the service
     * about each version in turn.
     */
    private static final int MIN_IAP_VERSION = 3;
    private static final int MAX_IAP_VERSION = 8;

    /**
     * Holds the PurchasesUpdatedListener; its receiver is registered in startConnection and
     * released by destroy in endConnection.
     */
    private final BillingBroadcastManager mBroadcastManager;

    /** 0 means the value is not sent with reward requests. */
    private final int mChildDirected;
    /**
     * Same rule as mChildDirected: when 0, the underAgeOfConsent key is left out of reward
     * requests.
     */
    private final int mUnderAgeOfConsent;

    /**
     * Capability flags filled in by the version probe in onServiceConnected. They keep their false
     * defaults until that probe has run, and the request methods read them to pick an API version
     * or to reject a request with -2.
     */
    private boolean mIABv6Supported;
    private boolean mIABv8Supported;
    private boolean mSubscriptionUpdateSupported;
    private boolean mSubscriptionsSupported;

    /**
     * Written on the main thread by startConnection and endConnection, and on a worker thread by
     * the probe; isReady reads it together with mService and mServiceConnection.
     */
    @ClientState
    private int mClientState = ClientState.DISCONNECTED;
    private ServiceConnection mServiceConnection;
    /**
     * Binder proxy set in onServiceConnected and set to null when the probe fails or times out,
     * the service disconnects, or the connection ends.
     */
    private IInAppBillingService mService;
    private final Context mApplicationContext;
    /**
     * Handler on the main looper; it runs watchdog tasks, callbacks posted by postToUiThread and
     * both ResultReceivers.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by executeAsync and shut down and nulled by endConnection.
     */
    private ExecutorService mExecutorService;
    /**
     * Receives the purchase result from ProxyBillingActivity after launchBillingFlow. Because it
     * is built on mUiThreadHandler, onReceiveResult runs on the main thread.
     */
    private final ResultReceiver onPurchaseFinishedReceiver = new ResultReceiver(mUiThreadHandler) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            PurchasesUpdatedListener listener = mBroadcastManager.getListener();

            // With no listener in the broadcast manager, the result is dropped with only a
            // warning.
            if (listener == null) {
                BadooBillingHelper.logWarn(TAG, "PurchasesUpdatedListener is null - no way to return "
                        + "the response.");
                return;
            }

            // toPurchases maps a null list to an empty one, so the listener never gets a null list
            // from this receiver.
            List<BadooPurchase> purchases = BadooBillingHelper.extractPurchases(resultData);

            listener.onPurchasesUpdated(resultCode, toPurchases(purchases));
        }
    };

    @VisibleForTesting
    void setExecutorService(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    /**
     * Constructs a BillingClient and specifies the {@link PurchasesUpdatedListener}.
     *
     * @param context              to bind to the service.
     * @param purchasesUpdatedListener      a listener for purchase updates which happen when, for
     *                             example, user buys something within the app or by initiating a
     *                             purchase from Google Play Store.
     */
    @UiThread
    /* package */ BadooBillingClientImpl(@NonNull Context context, int childDirected,
                                         int underAgeOfConsent,
                                         @NonNull PurchasesUpdatedListener purchasesUpdatedListener) {
        // Keeps the application context, so an Activity passed in is not held for the client's
        // lifetime of binding and package queries.
        mApplicationContext = context.getApplicationContext();
        mChildDirected = childDirected;
        mUnderAgeOfConsent = underAgeOfConsent;
        // The listener is stored here, but the manager's receiver is not registered until
        // startConnection.
        mBroadcastManager = new BillingBroadcastManager(mApplicationContext, purchasesUpdatedListener);
    }

    @Override
    public int isFeatureSupported(String feature) {
        // Returns -1 before the connection probe has succeeded, without looking at the feature
        // name.
        if (!isReady()) {
            return -1;
        }
        // The subscription and price-change answers come from flags cached by the probe, while the
        // two VR cases make a fresh blocking service call. Unknown feature strings get 5.
        switch (feature) {
            case "subscriptions":
                return mSubscriptionsSupported ? BillingResponse.OK : -2;
            case "subscriptionsUpdate":
                return mSubscriptionUpdateSupported
                        ? BillingResponse.OK
                        : -2;
            case "subscriptionsOnVr":
                return isBillingSupportedOnVr(SkuType.SUBS);
            case "inAppItemsOnVr":
                return isBillingSupportedOnVr(SkuType.INAPP);
            case "priceChangeConfirmation":
                return mIABv8Supported
                        ? BillingResponse.OK
                        : -2;
            default:
                BadooBillingHelper.logWarn(TAG, "Unsupported feature: " + feature);
                return 5;
        }
    }

    @Override
    public boolean isReady() {
        // All three must hold; the state alone is not enough, since the connection object and
        // service reference are cleared separately.
        return mClientState == ClientState.CONNECTED && mService != null
                && mServiceConnection != null;
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        // The early answers are delivered synchronously on the caller's thread, while the result
        // of a real bind arrives later through a post to the main thread.
        if (isReady()) {
            BadooBillingHelper.logVerbose(TAG, "Service connection is valid. No need to re-initialize.");
            listener.onBillingSetupFinished(BillingResponse.OK);
            return;
        } else if (mClientState == ClientState.CONNECTING) {
            BadooBillingHelper.logWarn(TAG, "Client is already in the process of connecting to billing "
                    + "service.");
            listener.onBillingSetupFinished(5);
            return;
        } else if (mClientState == ClientState.CLOSED) {
            BadooBillingHelper.logWarn(TAG, "Client was already closed and can't be reused. Please"
                    + " create another instance.");
            listener.onBillingSetupFinished(5);
            return;
        }

        // The state moves to CONNECTING before binding, so a second call during the bind gets 5
        // instead of binding twice.
        mClientState = ClientState.CONNECTING;
        // Paired with mBroadcastManager.destroy in endConnection.
        mBroadcastManager.registerReceiver();
        BadooBillingHelper.logVerbose(TAG, "Starting in-app billing setup.");
        // The connection object captures this call's listener; the setup result and later
        // disconnects go to it.
        mServiceConnection = new BillingServiceConnection(listener);

        Intent billingServiceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingServiceIntent.setPackage("com.android.vending");
        // Only the first resolved service is considered, and it is accepted only if it belongs to
        // com.android.vending and names a class.
        List<ResolveInfo> intentServices =
                mApplicationContext.getPackageManager().queryIntentServices(billingServiceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {
            ResolveInfo resolveInfo = intentServices.get(0);
            if (resolveInfo.serviceInfo != null) {
                String packageName = resolveInfo.serviceInfo.packageName;
                String className = resolveInfo.serviceInfo.name;
                if (!"com.android.vending".equals(packageName) || className == null) {
                    BadooBillingHelper.logWarn(TAG, "The device doesn't have valid Play Store.");
                } else {
                    ComponentName component = new ComponentName(packageName, className);

                    // Copies the action and package into an explicit intent aimed at the resolved
                    // component, then adds the library version.
                    Intent newIntent = new Intent(billingServiceIntent);
                    newIntent.setComponent(component);
                    newIntent.putExtra("libraryVersion", LIBRARY_VERSION);
                    // A true return only means the bind started. The setup result comes later from
                    // onServiceConnected, so the method returns without calling the listener.
                    if (mApplicationContext.bindService(newIntent, mServiceConnection,
                            Context.BIND_AUTO_CREATE)) {
                        BadooBillingHelper.logVerbose(TAG, "Service was bonded successfully.");
                        return;
                    } else {
                        BadooBillingHelper.logWarn(TAG, "Connection to Billing service is blocked.");
                    }
                }
            }
        }

        // Reached when no service resolves, the check above fails, or bindService returns false.
        // The client goes back to DISCONNECTED so startConnection may be tried again, and the
        // listener gets 3.
        mClientState = ClientState.DISCONNECTED;
        BadooBillingHelper.logVerbose(TAG, "Billing service unavailable on device.");
        listener.onBillingSetupFinished(3);
    }

    @Override
    public void endConnection() {
        try {
            mBroadcastManager.destroy();
            // Unbinding happens only when both the connection and the service are set; otherwise
            // mServiceConnection keeps its value.
            if (mServiceConnection != null && mService != null) {
                BadooBillingHelper.logVerbose(TAG, "Unbinding from service.");
                mApplicationContext.unbindService(mServiceConnection);
                mServiceConnection = null;
            }
            mService = null;
            if (mExecutorService != null) {
                // shutdownNow interrupts running tasks, which makes postToUiThread drop callbacks
                // they have not posted yet; a later executeAsync call would build a new pool.
                mExecutorService.shutdownNow();
                mExecutorService = null;
            }
        } catch (Exception e) {
            BadooBillingHelper.logWarn(TAG, "There was an exception while ending connection: " + e);
        } finally {
            // Set in finally, so the client is CLOSED even if a step above throws; startConnection
            // then refuses with 5.
            mClientState = ClientState.CLOSED;
        }
    }

    @Override
    public void launchPriceChangeConfirmationFlow(final Activity activity,
                                                  final PriceChangeFlowParams priceChangeFlowParams,
                                                  @NonNull
                                                  final PriceChangeConfirmationListener priceChangeConfirmationListener) {
        // The checks run in order and each reports through the listener: -1 when not ready, 5 for
        // missing params or a missing SKU, and -2 when the probe found no version 8 support.
        if (!isReady()) {
            priceChangeConfirmationListener.onPriceChangeConfirmationResult(-1);
            return;
        }

        if (priceChangeFlowParams == null || priceChangeFlowParams.getSkuDetails() == null) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. priceChangeFlowParams "
                    + "must contain valid sku.");
            priceChangeConfirmationListener
                    .onPriceChangeConfirmationResult(5);
            return;
        }

        final String sku = priceChangeFlowParams.getSkuDetails().getSku();
        if (sku == null) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. priceChangeFlowParams "
                    + "must contain valid sku.");
            priceChangeConfirmationListener
                    .onPriceChangeConfirmationResult(5);
            return;
        }

        if (!mIABv8Supported) {
            BadooBillingHelper.logWarn(TAG, "Current client doesn't support price change confirmation flow.");
            priceChangeConfirmationListener
                    .onPriceChangeConfirmationResult(-2);
            return;
        }

        // Extras for getSubscriptionManagementIntent: the library version, plus subs_price_change
        // set to true.
        final Bundle extraParamsFinal = new Bundle();
        extraParamsFinal.putString("libraryVersion", LIBRARY_VERSION);
        extraParamsFinal.putBoolean("subs_price_change", true);

        // The binder call runs on the executor while this thread waits up to 5000 ms. The request
        // uses MAX_IAP_VERSION, 8, and always the subscription SKU type.
        Future<Bundle> future = executeAsync(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                return mService.getSubscriptionManagementIntent(MAX_IAP_VERSION,
                        mApplicationContext.getPackageName(), sku, SkuType.SUBS,
                        extraParamsFinal);
            }
        }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);

        try {
            Bundle subsManagementIntentBundle = future.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
            // A non-OK code from the service is passed to the listener unchanged, so callers can
            // see service codes as well as the ones this method makes.
            int responseCode = BadooBillingHelper.getResponseCodeFromBundle(subsManagementIntentBundle, TAG);
            if (responseCode != BillingResponse.OK) {
                BadooBillingHelper.logWarn(TAG, "Unable to launch price change flow, error response code: "
                        + responseCode);
                priceChangeConfirmationListener.onPriceChangeConfirmationResult(responseCode);
                return;
            }

            // Bound to mUiThreadHandler, so the confirmation result reaches the listener on the
            // main thread when ProxyBillingActivity reports it.
            ResultReceiver resultReceiver = new ResultReceiver(mUiThreadHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    priceChangeConfirmationListener.onPriceChangeConfirmationResult(resultCode);
                }
            };

            // ProxyBillingActivity gets the service's PendingIntent and the receiver; the listener
            // is called only later, from that receiver.
            Intent intent = new Intent(activity, ProxyBillingActivity.class);
            intent.putExtra("SUBS_MANAGEMENT_INTENT",
                    (PendingIntent) subsManagementIntentBundle.getParcelable("SUBS_MANAGEMENT_INTENT"));
            intent.putExtra("result_receiver", resultReceiver);
            activity.startActivity(intent);
        } catch (TimeoutException | CancellationException e) {
            // A watchdog cancel at 4750 ms arrives as CancellationException and a slow get as
            // TimeoutException; both become -3.
            BadooBillingHelper.logWarn(TAG, "Time out while launching Price Change Flow for sku: " + sku
                    + "; try to reconnect");
            priceChangeConfirmationListener.onPriceChangeConfirmationResult(-3);
        } catch (Exception e) {
            BadooBillingHelper.logWarn(TAG, "Exception caught while launching Price Change Flow for sku: "
                    + sku + "; try to reconnect");
            priceChangeConfirmationListener.onPriceChangeConfirmationResult(-1);
        }
    }

    @Override
    public int launchBillingFlow(Activity activity, BadooBillingFlowParams params) {
        // Every failure in this method goes through broadcastFailureAndReturnBillingResponse, so
        // the PurchasesUpdatedListener and the return value carry the same code.
        if (!isReady()) {
            return broadcastFailureAndReturnBillingResponse(-1);
        }

        final String skuType = params.getSkuType();
        final String sku = params.getSku();
        final SkuDetails skuDetails = params.getSkuDetails();
        // Only SkuDetails marked as rewarded make this a reward purchase; such purchases need the
        // v6 path for the rewardToken extra.
        boolean isRewarded = skuDetails != null && skuDetails.isRewarded();
        final String developerPayload = params.getDeveloperPayload();

        // Wrong input parameters.
        if (sku == null) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. SKU can't be null.");
            return broadcastFailureAndReturnBillingResponse(5);
        }
        if (skuType == null) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. SkuType can't be null.");
            return broadcastFailureAndReturnBillingResponse(5);
        }

        // Checking params for unsupported cases
        if (skuType.equals(SkuType.SUBS) && !mSubscriptionsSupported) {
            BadooBillingHelper.logWarn(TAG, "Current client doesn't support subscriptions.");
            return broadcastFailureAndReturnBillingResponse(-2);
        }
        // A non-null old SKU makes this a replacement, which needs the version 5 subscription
        // support found by the probe.
        boolean oldSkuPurchaseFlow = params.getOldSku() != null;
        if (oldSkuPurchaseFlow && !mSubscriptionUpdateSupported) {
            BadooBillingHelper.logWarn(TAG, "Current client doesn't support subscriptions update.");
            return broadcastFailureAndReturnBillingResponse(-2);
        }
        // Extra params and rewards both need v6, because only getBuyIntentExtraParams takes an
        // extras bundle.
        if (params.hasExtraParams() && !mIABv6Supported) {
            BadooBillingHelper.logWarn(TAG, "Current client doesn't support extra params for buy intent.");
            return broadcastFailureAndReturnBillingResponse(-2);
        }
        if (isRewarded && !mIABv6Supported) {
            BadooBillingHelper.logWarn(TAG, "Current client doesn't support extra params for buy intent.");
            return broadcastFailureAndReturnBillingResponse(-2);
        }

        BadooBillingHelper.logVerbose(TAG, "Constructing buy intent for " + sku + ", item type: " + skuType);
        Future<Bundle> future;
        // The call is chosen by capability. With v6, getBuyIntentExtraParams carries every option.
        // Without v6, a replacement uses getBuyIntentToReplaceSkus at version 5 with the SUBS
        // type, and anything else uses plain getBuyIntent at version 3. Extras and rewards never
        // reach the last two paths because of the checks above.
        if (mIABv6Supported) {

            // constructExtraParams supplies proration, account, VR and the replaced SKUs; the
            // library version and the reward fields are added on top.
            final Bundle extraParamsFinal = constructExtraParams(params);
            extraParamsFinal.putString("libraryVersion", LIBRARY_VERSION);

            if (isRewarded) {
                extraParamsFinal.putString("rewardToken", skuDetails.rewardToken());

                if (mChildDirected != 0) {
                    extraParamsFinal.putInt("childDirected", mChildDirected);
                }

                if (mUnderAgeOfConsent != 0) {
                    extraParamsFinal.putInt("underAgeOfConsent", mUnderAgeOfConsent);
                }
            }

            // If IAB v6 is supported, use new getBuyIntentExtraParams API.
            final int apiVersion = params.getVrPurchaseFlow() ? 7 : 6;

            // For example, a VR purchase is sent at apiVersion 7 and any other purchase at 6, both
            // with the same extras bundle.
            future = executeAsync(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    return mService.getBuyIntentExtraParams(apiVersion,
                            mApplicationContext.getPackageName(), sku, skuType, developerPayload,
                            extraParamsFinal);
                }
            }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);
        } else if (oldSkuPurchaseFlow) {
            // If IAB v6 is not supported and old sku is specified, use the old API.
            future = executeAsync(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    // For example, replacing old SKU a with b sends the list [a] as the SKUs to
                    // replace and b as the new SKU.
                    return mService.getBuyIntentToReplaceSkus(5,
                            mApplicationContext.getPackageName(), Arrays.asList(params.getOldSku()), sku,
                            SkuType.SUBS, developerPayload);
                }
            }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);
        } else {
            // Purchase flow without addition parameters.
            future = executeAsync(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    return mService.getBuyIntent(3, mApplicationContext.getPackageName(), sku,
                            skuType, developerPayload);
                }
            }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);
        }

        try {
            // Blocks up to 5000 ms; the watchdog at 4750 ms usually cancels the task first.
            Bundle buyIntentBundle = future.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
            int responseCode = BadooBillingHelper.getResponseCodeFromBundle(buyIntentBundle, TAG);
            if (responseCode != BillingResponse.OK) {
                BadooBillingHelper.logWarn(TAG, "Unable to buy item, Error response code: " + responseCode);
                return broadcastFailureAndReturnBillingResponse(responseCode);
            }

            // The purchase finishes later: ProxyBillingActivity fires BUY_INTENT and hands the
            // outcome to onPurchaseFinishedReceiver, so OK here only means the flow was launched.
            Intent intent = new Intent(activity, ProxyBillingActivity.class);
            intent.putExtra("result_receiver", onPurchaseFinishedReceiver);
            intent.putExtra("BUY_INTENT",
                    (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
            activity.startActivity(intent);
            return BillingResponse.OK;
        } catch (TimeoutException | CancellationException e) {
            // Timeouts and cancellations become -3 and other failures -1; both are broadcast to
            // the listener as well as returned.
            BadooBillingHelper.logWarn(TAG, "Time out while launching billing flow: ; "
                    + "for sku: " + sku + "; try to reconnect");
            return broadcastFailureAndReturnBillingResponse(-3);
        } catch (Exception e) {
            BadooBillingHelper.logWarn(TAG, "Exception while launching billing flow: ; "
                    + "for sku: " + sku + "; try to reconnect");
            return broadcastFailureAndReturnBillingResponse(-1);
        }
    }

    @UiThread
    private int broadcastFailureAndReturnBillingResponse(int code) {
        mBroadcastManager.getListener().onPurchasesUpdated(code, null);
        return code;
    }

    @Override
    public BadooPurchase.PurchasesResult queryPurchases(final String skuType) {
        // Runs on the caller's thread and blocks up to 5000 ms while queryPurchasesInternal pages
        // through results on the executor.
        if (!isReady()) {
            return new BadooPurchase.PurchasesResult(-1, null);
        }

        // Null and empty types are both rejected with 5 before any service call.
        if (TextUtils.isEmpty(skuType)) {
            BadooBillingHelper.logWarn(TAG, "Please provide a valid SKU type.");
            return new BadooPurchase.PurchasesResult(5, null);
        }

        // Query purchases
        Future<BadooPurchase.PurchasesResult> future = executeAsync(new Callable<BadooPurchase.PurchasesResult>() {
            @Override
            public BadooPurchase.PurchasesResult call() throws Exception {
                return queryPurchasesInternal(skuType, false);
            }
        }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);

        try {
            return future.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | CancellationException e) {
            // -3 covers both a get timeout and a watchdog cancel.
            return new BadooPurchase.PurchasesResult(-3, null);
        } catch (Exception e) {
            // if we got any other exception - return error
            return new BadooPurchase.PurchasesResult(6, null);
        }
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(-1, null);
            return;
        }
        // A null type or list is rejected with 5. An empty list passes and comes back as OK with
        // no details, since querySkuDetailsInternal then runs no batch.
        final String skuType = params.getSkuType();
        final List<String> skusList = params.getSkusList();
        if (TextUtils.isEmpty(skuType)) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. SKU type can't be empty.");
            listener.onSkuDetailsResponse(5, null);
            return;
        }
        if (skusList == null) {
            BadooBillingHelper.logWarn(TAG, "Please fix the input params. The list of SKUs can't be empty.");
            listener.onSkuDetailsResponse(5, null);
            return;
        }
        // The result is posted to the main thread. If the task is still running at 28500 ms, the
        // watchdog cancels it with interruption and reports -3 on the main thread instead.
        executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                // Query the items details.
                final SkuDetails.SkuDetailsResult result = querySkuDetailsInternal(skuType, skusList);
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSkuDetailsResponse(result.getResponseCode(), result.getSkuDetailsList());
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(-3, null);
            }
        });
    }

    @Override
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        // When not ready the listener gets -1 with a null token; an empty token gets 5 with the
        // token echoed back.
        if (!isReady()) {
            listener.onConsumeResponse(-1, null);
            return;
        }

        if (TextUtils.isEmpty(purchaseToken)) {
            BadooBillingHelper.logWarn(TAG, "Please provide a valid purchase token got " +
                    "from queryPurchases result.");
            listener.onConsumeResponse(5, purchaseToken);
            return;
        }

        // consumeInternal posts the outcome to the main thread; a task still running at 28500 ms
        // is cancelled and the listener gets -3 with the token.
        executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                consumeInternal(purchaseToken, listener);
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(-3, purchaseToken);
            }
        });
    }

    @Override
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        // The SKU type is not checked here. A client without v6 gets -2 from
        // queryPurchasesInternal, posted like any other result.
        if (!isReady()) {
            listener.onPurchaseHistoryResponse(-1, null);
            return;
        }

        executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                final BadooPurchase.PurchasesResult purchasesResult = queryPurchasesInternal(skuType, true);
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On this path toPurchases turns the null list of a failed query into an
                        // empty list; only the timeout callback passes null.
                        listener.onPurchaseHistoryResponse(purchasesResult.getResponseCode(),
                                toPurchases(purchasesResult.getPurchasesList()));
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(-3, null);
            }
        });
    }

    @Override
    public void loadRewardedSku(final RewardLoadParams params, final RewardResponseListener listener) {
        // Without v6 support the listener gets 4 at once, and no task is submitted.
        if (!mIABv6Supported) {
            listener.onRewardResponse(4);
            return;
        }

        executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                // Same reward extras as launchBillingFlow builds: the token always, and the two
                // age flags only when non-zero.
                final Bundle extraParams = new Bundle();
                extraParams.putString("rewardToken",
                        params.getSkuDetails().rewardToken());

                if (mChildDirected != 0) {
                    extraParams.putInt("childDirected", mChildDirected);
                }

                if (mUnderAgeOfConsent != 0) {
                    extraParams.putInt("underAgeOfConsent", mUnderAgeOfConsent);
                }

                final Bundle result;
                try {
                    result = mService.getBuyIntentExtraParams(6, mApplicationContext.getPackageName(),
                            params.getSkuDetails().getSku(),
                            params.getSkuDetails().getType(),
                            null,
                            extraParams);
                } catch (Exception e) {
                    // A failed binder call is reported as 6, posted to the main thread.
                    postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRewardResponse(6);
                        }
                    });
                    return null;
                }

                // Only the response code from the returned bundle is passed on to the listener.
                final int responseCode = BadooBillingHelper.getResponseCodeFromBundle(result, TAG);
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRewardResponse(responseCode);
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onRewardResponse(-3);
            }
        });
    }

    /**
     * Each key is added only when set: prorationMode when non-zero, accountId when non-null, vr
     * when true, and skusToReplace as a one-item list when there is an old SKU. For example, a
     * replacement with a non-zero proration mode and no account gives just prorationMode and
     * skusToReplace=[oldSku].
     */
    private Bundle constructExtraParams(BadooBillingFlowParams params) {
        Bundle extraParams = new Bundle();

        int prorationMode = params.getReplaceSkusProrationMode();
        if (prorationMode != 0) {
            extraParams.putInt("prorationMode", prorationMode);
        }

        if (params.getAccountId() != null) {
            extraParams.putString("accountId", params.getAccountId());
        }

        if (params.getVrPurchaseFlow()) {
            extraParams.putBoolean("vr", true);
        }

        if (params.getOldSku() != null) {
            // Wrapped in a new ArrayList because putStringArrayList takes an ArrayList, which
            // Arrays.asList does not return.
            extraParams.putStringArrayList("skusToReplace",
                    new ArrayList<>(Arrays.asList(params.getOldSku())));
        }
        return extraParams;
    }

    /**
     * Connects this BillingClient to the Play Store billing service
     */
    private final class BillingServiceConnection implements ServiceConnection {
        /**
         * The listener from the startConnection call that created this connection.
         */
        private final BillingClientStateListener mListener;

        private BillingServiceConnection(@NonNull BillingClientStateListener listener) {
            mListener = listener;
        }

        /**
         * The platform calls this on the main thread when the bound service goes away. The state
         * becomes DISCONNECTED, not CLOSED, so startConnection can connect again.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            BadooBillingHelper.logWarn(TAG, "Billing service disconnected.");
            mService = null;
            mClientState = ClientState.DISCONNECTED;
            mListener.onBillingServiceDisconnected();
        }

        /**
         * Setup results are posted, so onBillingSetupFinished runs on the main thread even though
         * the probe runs on a worker.
         */
        private void notifySetupResult(final int result) {
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onBillingSetupFinished(result);
                }
            });
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            BadooBillingHelper.logVerbose(TAG, "Billing service connected.");
            // mService is set before the probe, but isReady stays false until the probe sets
            // CONNECTED.
            mService = IInAppBillingService.Stub.asInterface(service);

            // The isBillingSupported calls block, so the probe runs on the executor. If it is
            // still running at 28500 ms, the watchdog marks the client DISCONNECTED and reports
            // -3.
            executeAsync(new Callable<Void>() {
                @Override
                public Void call() {
                    // This initial value is what gets reported if the first service call throws.
                    int responseCode = 3;
                    try {
                        String packageName = mApplicationContext.getPackageName();
                        int apiVersion;
                        int maxSubscriptionVersion = 0;

                        // Checking for subscriptions and price change
                        for (apiVersion = MAX_IAP_VERSION; apiVersion >= MIN_IAP_VERSION; apiVersion--) {
                            // Tries versions 8 down to 3 for subscriptions and keeps the first
                            // that answers OK. For example, OK first at 6 gives
                            // maxSubscriptionVersion 6, so subscriptions and updates are both
                            // supported; OK first at 4 supports subscriptions but not updates; no
                            // OK leaves 0.
                            responseCode = mService.isBillingSupported(apiVersion, packageName, SkuType.SUBS);
                            if (responseCode == BillingResponse.OK) {
                                maxSubscriptionVersion = apiVersion;
                                break;
                            }
                        }
                        mSubscriptionUpdateSupported = maxSubscriptionVersion >= 5;
                        mSubscriptionsSupported = maxSubscriptionVersion >= MIN_IAP_VERSION;
                        if (maxSubscriptionVersion < MIN_IAP_VERSION) {
                            BadooBillingHelper.logVerbose(TAG, "In-app billing API does not support subscription on this device.");
                        }

                        // Checking for IAB v6
                        for (apiVersion = MAX_IAP_VERSION; apiVersion >= MIN_IAP_VERSION; apiVersion--) {
                            // Same countdown for in-app items. After a break, apiVersion is the
                            // highest OK version; if none answers OK, the loop leaves it at 2, so
                            // both flags set below come out false.
                            responseCode = mService.isBillingSupported(apiVersion, packageName, SkuType.INAPP);
                            if (responseCode == BillingResponse.OK) {
                                break;
                            }
                        }
                        mIABv8Supported = apiVersion >= 8;
                        mIABv6Supported = apiVersion >= 6;
                        if (apiVersion < MIN_IAP_VERSION) {
                            BadooBillingHelper.logWarn(TAG, "In-app billing API version " + MIN_IAP_VERSION + " is not supported on this device.");
                        }


                        // The last in-app answer decides the outcome. OK means some version from 3
                        // up worked, so the client becomes CONNECTED; otherwise the service
                        // reference is dropped so isReady stays false.
                        if (responseCode == BillingResponse.OK) {
                            mClientState = ClientState.CONNECTED;
                        } else {
                            mClientState = ClientState.DISCONNECTED;
                            mService = null;
                        }
                    } catch (Exception e) {
                        // Any exception leaves the client DISCONNECTED with no service reference;
                        // the code reported is whatever responseCode held when the call failed.
                        BadooBillingHelper.logWarn(TAG, "Exception while checking if billing is supported; try to reconnect");
                        mClientState = ClientState.DISCONNECTED;
                        mService = null;
                    }

                    // The listener gets the code left in responseCode, posted to the main thread.
                    notifySetupResult(responseCode);
                    return null;
                }
            }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread when the probe is still unfinished at 28500 ms; the
                    // probe task itself has just been cancelled with interruption.
                    mClientState = ClientState.DISCONNECTED;
                    mService = null;
                    notifySetupResult(-3);
                }
            });
        }
    }

    @Nullable
    private <T> Future<T> executeAsync(@NonNull final Callable<T> task,
                                       final long delayMs, @Nullable final Runnable onDelay) {
        // The watchdog fires a little before the caller's own deadline: 5000 ms gives 4750 ms and
        // 30000 ms gives 28500 ms.
        long onDelayMs = (long) (delayMs * 0.95);

        if (mExecutorService == null) {
            // Pool size comes from the helper's core count; a test may have set an executor
            // already.
            mExecutorService = Executors.newFixedThreadPool(BadooBillingHelper.NUMBER_OF_CORES);
        }

        final Future<T> future;
        try {
            // If submit throws, null is returned and no watchdog is armed.
            future = mExecutorService.submit(task);
        } catch (Exception e) {
            return null;
        }

        // Runs on the main thread after onDelayMs. A task still running is cancelled with
        // interruption and then onDelay runs on the main thread; finished tasks are left alone.
        mUiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    BadooBillingHelper.logWarn(TAG, "Async task is taking too long, cancel it!");
                    if (onDelay != null) {
                        onDelay.run();
                    }
                }
            }
        }, onDelayMs);
        return future;
    }

    /**
     * Asks the service at version 7 with a vr extra. OK stays OK, any other answer becomes -2, and
     * exceptions, timeouts or watchdog cancels become -1. The caller is blocked for up to 5000 ms.
     */
    private int isBillingSupportedOnVr(final String skuType) {
        Future<Integer> future = executeAsync(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mService.isBillingSupportedExtraParams(7, mApplicationContext.getPackageName(),
                        skuType, generateVrBundle());
            }
        }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);

        try {
            Integer result = future.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
            return result == BillingResponse.OK ? BillingResponse.OK : -2;
        } catch (Exception e) {
            BadooBillingHelper.logWarn(TAG, "Exception while checking if billing is supported; try to reconnect");
            return -1;
        }
    }

    /**
     * Maps each library purchase to the public Purchase type, keeping the order; null gives an
     * immutable empty list.
     */
    private List<Purchase> toPurchases(@Nullable List<BadooPurchase> purchases) {
        if (purchases == null) {
            return Collections.emptyList();
        }

        List<Purchase> result = new ArrayList<>(purchases.size());
        for (BadooPurchase purchase : purchases) {
            result.add(purchase.toPurchase());
        }
        return result;
    }

    private Bundle generateVrBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("vr", true);
        return bundle;
    }

    /**
     * Runs on a worker thread. For example, 45 SKUs go out as three calls covering positions 0-19,
     * 20-39 and 40-44, and the details from all batches are collected into one list in order.
     */
    @VisibleForTesting
    SkuDetails.SkuDetailsResult querySkuDetailsInternal(String skuType, List<String> skusList) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        // Split the sku list in blocks of no more than MAX_SKU_DETAILS_ITEMS_PER_REQUEST elements.
        int skusListSize = skusList.size();
        for (int position = 0; position < skusListSize; position += MAX_SKU_DETAILS_ITEMS_PER_REQUEST) {
            int toPosition = position + MAX_SKU_DETAILS_ITEMS_PER_REQUEST;
            if (toPosition > skusListSize) {
                toPosition = skusListSize;
            }
            // subList returns a view, not an ArrayList. The copy is the ArrayList that the Bundle
            // needs and detaches the batch from the caller's list.
            final ArrayList<String> subSkusList = new ArrayList<>(skusList.subList(position, toPosition));
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, subSkusList);
            querySkus.putString("libraryVersion", LIBRARY_VERSION);

            final Bundle skuDetails;
            try {
                // Each batch is a version 3 getSkuDetails call; an exception stops all batches and
                // returns -1 with no details.
                skuDetails = mService.getSkuDetails(3, mApplicationContext.getPackageName(),
                        skuType, querySkus);
            } catch (Exception e) {
                BadooBillingHelper.logWarn(TAG, "Got exception trying to query skuDetails: " + e + "; try to reconnect");
                return new SkuDetails.SkuDetailsResult(-1, null);
            }

            // A failing batch ends the whole query. A null bundle gives 4. A bundle without
            // DETAILS_LIST gives its own non-OK code, or 6 if that code is OK, together with the
            // details gathered from earlier batches.
            if (skuDetails == null) {
                BadooBillingHelper.logWarn(TAG, "querySkuDetailsAsync got null sku details list");
                return new SkuDetails.SkuDetailsResult(4, null);
            } else if (!skuDetails.containsKey("DETAILS_LIST")) {
                int responseCode = BadooBillingHelper.getResponseCodeFromBundle(skuDetails, TAG);
                if (responseCode != BillingResponse.OK) {
                    BadooBillingHelper.logWarn(TAG, "getSkuDetails() failed. Response code: " + responseCode);
                    return new SkuDetails.SkuDetailsResult(responseCode, skuDetailsList);
                } else {
                    BadooBillingHelper.logWarn(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                    return new SkuDetails.SkuDetailsResult(6, skuDetailsList);
                }
            }

            // A null list or an entry that is not valid JSON also ends the query, with 4 or 6 and
            // no details.
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList == null) {
                BadooBillingHelper.logWarn(TAG, "querySkuDetailsAsync got null response list");
                return new SkuDetails.SkuDetailsResult(4, null);
            }

            for (int i = 0; i < responseList.size(); i++) {
                String thisResponse = responseList.get(i);
                SkuDetails skuDetail;
                try {
                    skuDetail = new SkuDetails(thisResponse);
                } catch (JSONException e) {
                    BadooBillingHelper.logWarn(TAG, "Got a JSON exception trying to decode SkuDetails");
                    return new SkuDetails.SkuDetailsResult(6, null);
                }
                BadooBillingHelper.logVerbose(TAG, "Got sku details: " + skuDetail);
                skuDetailsList.add(skuDetail);
            }
        }
        // Reached only when every batch succeeded.
        return new SkuDetails.SkuDetailsResult(BillingResponse.OK, skuDetailsList);
    }

    /**
     * @param skuType The type of items to look for
     * @param isGetHistory Whether we should get full history or only actual purchases
     * @return a list of owned items and a response code.
     */
    private BadooPurchase.PurchasesResult queryPurchasesInternal(String skuType, boolean isGetHistory) {
        // Runs on a worker thread and follows continuation tokens, adding each page's purchases to
        // one list until the token is null or empty.
        BadooBillingHelper.logVerbose(TAG, "Querying owned items, item type: " + skuType + "; history: " + isGetHistory);

        List<BadooPurchase> purchaseList = new ArrayList<>();
        String continueToken = null;

        do {
            Bundle response;
            try {
                if (isGetHistory) {
                    // History needs v6. The check sits inside the loop, but it returns on the
                    // first pass, before any service call.
                    if (!mIABv6Supported) {
                        BadooBillingHelper.logWarn(TAG, "getPurchaseHistory is not supported on current device");
                        return new BadooPurchase.PurchasesResult(-2, null);
                    }

                    // History uses version 6 with a null extras bundle, while owned purchases use
                    // getPurchases at version 3. The first page is requested with a null token.
                    response = mService.getPurchaseHistory(6, mApplicationContext.getPackageName(),
                            skuType, continueToken, null);
                } else {
                    response = mService.getPurchases(3, mApplicationContext.getPackageName(),
                            skuType, continueToken);
                }
            } catch (Exception e) {
                BadooBillingHelper.logWarn(TAG, "Got exception trying to get purchases: " + e + "; try to reconnect");
                return new BadooPurchase.PurchasesResult(-1, null);
            }

            if (response == null) {
                BadooBillingHelper.logWarn(TAG, "queryPurchases got null owned items list");
                return new BadooPurchase.PurchasesResult(6, null);
            }

            // Every page must come back OK and carry all three lists; a failure on any page fails
            // the whole query, dropping purchases from earlier pages.
            int billingResponseCode = BadooBillingHelper.getResponseCodeFromBundle(response, TAG);

            if (billingResponseCode != BillingResponse.OK) {
                BadooBillingHelper.logWarn(TAG, "getPurchases() failed. Response code: " + billingResponseCode);
                return new BadooPurchase.PurchasesResult(billingResponseCode, null);
            }

            if (!response.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !response.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !response.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                BadooBillingHelper.logWarn(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                return new BadooPurchase.PurchasesResult(6, null);
            }

            ArrayList<String> ownedSkus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            if (ownedSkus == null) {
                BadooBillingHelper.logWarn(TAG, "Bundle returned from getPurchases() contains null SKUs list.");
                return new BadooPurchase.PurchasesResult(6, null);
            }

            if (purchaseDataList == null) {
                BadooBillingHelper.logWarn(TAG, "Bundle returned from getPurchases() contains null purchases list.");
                return new BadooPurchase.PurchasesResult(6, null);
            }

            if (signatureList == null) {
                BadooBillingHelper.logWarn(TAG, "Bundle returned from getPurchases() contains null signatures list.");
                return new BadooPurchase.PurchasesResult(6, null);
            }

            // Entry i of the item, data and signature lists describes one purchase; the loop runs
            // over the length of the data list.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                BadooBillingHelper.logVerbose(TAG, "Sku is owned: " + ownedSkus.get(i));

                BadooPurchase purchase;
                try {
                    // A purchase that fails to parse fails the whole query with 6.
                    purchase = new BadooPurchase(purchaseData, signature);
                } catch (JSONException e) {
                    BadooBillingHelper.logWarn(TAG, "Got an exception trying to decode the purchase: " + e);
                    return new BadooPurchase.PurchasesResult(6, null);
                }

                // An empty token is only logged; the purchase is still returned.
                if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                    BadooBillingHelper.logWarn(TAG, "BUG: empty/null token!");
                }

                purchaseList.add(purchase);
            }
            // A missing or empty token ends the loop; otherwise the next page is requested with
            // it.
            continueToken = response.getString("INAPP_CONTINUATION_TOKEN");
            BadooBillingHelper.logVerbose(TAG, "Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        return new BadooPurchase.PurchasesResult(BillingResponse.OK, purchaseList);
    }

    /**
     * Worker tasks in this class pass their listener callbacks through here, so the listeners run
     * on the main thread.
     */
    private void postToUiThread(Runnable r) {
        // we want to break out when interrupted due to shutdownNow being called. This prevents the
        // runnable from being posted after the interrupted flag has been cleared.
        if (Thread.interrupted()) {
            return;
        }

        mUiThreadHandler.post(r);
    }

    /**
     * Runs on the executor. The consume call is made at version 3 and each outcome is posted to
     * the main thread: OK and non-OK codes pass through with the token, and an exception reports
     * -1.
     */
    @WorkerThread
    private void consumeInternal(final String token, final ConsumeResponseListener listener) {
        try {
            BadooBillingHelper.logVerbose(TAG, "Consuming purchase with token: " + token);
            final int responseCode = mService.consumePurchase(3,
                    mApplicationContext.getPackageName(),
                    token);
            if (responseCode == BillingResponse.OK) {
                // Successfully consumed, now tell the listener
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BadooBillingHelper.logVerbose(TAG, "Successfully consumed purchase.");
                        listener.onConsumeResponse(responseCode, token);
                    }
                });
            } else {
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BadooBillingHelper.logWarn(TAG, "Error consuming purchase with token. "
                                + "Response code: " + responseCode);
                        listener.onConsumeResponse(responseCode, token);
                    }
                });
            }
        } catch (Exception e) {
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    BadooBillingHelper.logWarn(TAG, "Error consuming purchase; ex: " + e);
                    listener.onConsumeResponse(-1, token);
                }
            });
        }
    }

    /**
     * These are the billing client states.
     *
     * Once the client is CLOSED it can't reconnect anymore; a new instance has to be created.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientState {
        /**
         * The client is not connected. The API client is not ready to accept requests.
         */
        int DISCONNECTED = 0;
        /**
         * The client has called startConnection and is waiting for
         * onBillingSetupFinished callback. The API client is not yet ready to accept requests.
         */
        int CONNECTING = 1;

        /**
         * The client is successfully connected to Google Play and ready to process requests.
         */
        int CONNECTED = 2;

        /**
         * The client has disconnected from Google Play and can't process any requests
         * anymore. To use billing services a new client should be created.
         */
        int CLOSED = 3;
    }
}
