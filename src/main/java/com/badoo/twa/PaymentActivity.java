package com.badoo.twa;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.trusted.Utils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activity responsible for launching the appropriate payment flow, whilst handling the launch from a Trusted Web Activity
 * and the response back.
 */
public class PaymentActivity extends Activity {
    private static final String TAG = "PaymentActivity";

    /**
     * Used to pass the Uri for the App to navigate to after the payment flow.
     */
    private static final String RESULT_URL_PARAM = "result_url_param";
    /**
     * Used to pass the transaction id that triggered this flow.
     */
    private static final String TRANSACTION_ID_PARAM = "transaction_id_param";
    /**
     * Used to pass the sku of the product to be purchased.
     */
    private static final String SKU_PARAM = "sku_param";
    /**
     * Used to set the payment type as a subscription.
     */
    private static final String IS_SUBSCRIPTION_PARAM = "is_subscription";
    /**
     * Used to request consumption of the given transactions instead of a new purchase.
     */
    private static final String CONSUME_PARAM = "consume_all";
    /**
     * Used to request consumption of the given transaction instead of a new purchase.
     */
    private static final String CONSUME_TRANSACTION_PARAM = "consume_transaction";

    /**
     * Value used to indicate if Google payment was cancelled.
     */
    private static final String CANCEL_RESPONSE_PARAM = "google_payment_cancelled";
    /**
     * Value used to indicate if Google payment was successful.
     */
    private static final String SUCCESS_RESPONSE_PARAM = "google_payment_success";
    /**
     * Value set to the original transaction id.
     */
    private static final String TRANSACTION_ID_RESPONSE_PARAM = "transaction_id";
    /**
     * Value set to the {@link com.android.billingclient.api.Purchase}'s signature.
     */
    private static final String SIGNATURE_RESPONSE_PARAM = "google_signature";
    /**
     * Value set to the Base64's json representation of {@link com.android.billingclient.api.Purchase}.
     */
    private static final String GOOGLE_JSON_RESPONSE_PARAM = "google_response_json";

    /**
     * The amount of time to wait before closing this activity.
     */
    private static final long CLOSE_DELAY = 500;

    private final Handler mHandler = new Handler();

    private final GooglePurchaseListener purchaseFlowListener = new GooglePurchaseListener() {

        @Override
        public void onCancelled() {
            completeWithCancel();
        }

        @Override
        public void onFailed() {
            completeWithFailure();
        }

        @Override
        public void onCompleted(@NonNull Purchase receivedPurchase) {
            completeWithSuccess(receivedPurchase);
        }

        @Override
        public void onConsumed() {
            finish();
        }
    };

    @Nullable
    private GooglePurchasePerformer mPurchaser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int color = getResources().getColor(R.color.colorWhite);
        Utils.setStatusBarColor(this, color);
        Utils.setNavigationBarColor(this, color);
        printDebugUriOptions();
        //Retrieve the parameters passed via the Intent, if present, parse and action.
        if (getIntent() != null) {
            Uri data = getIntent().getData();
            if (data != null) {
                parseUriAndPerformPurchase(data);
            } else {
                Log.e(TAG, "Unable to access uri from intent");
                completeWithFailure();
            }
        } else {
            Log.e(TAG, "No intent passed to Payment flow");
            completeWithFailure();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPurchaser != null) {
            mPurchaser.destroy();
        }
    }

    /**
     * Extracts the necessary flow parameters from the provided Uri.
     *
     * @param uri Path of Uri from which to extract list of transaction ids and sku parameters.
     */
    private void parseUriAndPerformPurchase(@NonNull Uri uri) {
        List<String> transactionIds = extractTransactionIds(uri);
        String sku = uri.getQueryParameter(SKU_PARAM);
        boolean isSubscription = uri.getBooleanQueryParameter(IS_SUBSCRIPTION_PARAM, false);
        boolean consumeAll = uri.getBooleanQueryParameter(CONSUME_PARAM, false);
        boolean consumeSpecific = uri.getBooleanQueryParameter(CONSUME_TRANSACTION_PARAM, false);
        if (consumeAll || consumeSpecific) {
            new GoogleConsumer().consume(this, purchaseFlowListener, transactionIds);
        } else if (!transactionIds.isEmpty() && sku != null) {
            performPurchase(transactionIds.get(0), sku, isSubscription);
        } else {
            Log.e(TAG, "Transaction id or sku passed incorrectly");
            completeWithFailure();
        }
    }

    @NonNull
    private List<String> extractTransactionIds(@NonNull Uri data) {
        String transactionIdString = data.getQueryParameter(TRANSACTION_ID_PARAM);
        List<String> transactionIds;
        if (transactionIdString != null) {
            if (transactionIdString.contains(",")) {
                transactionIds = Arrays.asList(transactionIdString.split(","));
            } else {
                transactionIds = Collections.singletonList(transactionIdString);
            }
        } else {
            transactionIds = Collections.emptyList();
        }
        return transactionIds;
    }

    /**
     * Initialises the appropriate launcher for the given flow options, and launches it.
     *
     * @param sku            Given sku of product being purchased.
     * @param isSubscription true if it is for subscriptions, false if it is for in-app purchases.
     */
    private void performPurchase(@NonNull String transactionId,
            @NonNull String sku,
            boolean isSubscription) {
        String type = isSubscription ? BillingClient.SkuType.SUBS :
                BillingClient.SkuType.INAPP;
        mPurchaser = new GooglePurchasePerformer(this, transactionId, sku, type, purchaseFlowListener);
        mPurchaser.performPurchase();
    }

    /**
     * Return to the TWA to finish this activity with a payment failure.
     */
    private void completeWithFailure() {
        respondToTwa(false, false, null);
        close();
    }

    /**
     * Return to the TWA to finish this activity with a user-cancelled payment.
     */
    private void completeWithCancel() {
        respondToTwa(false, true, null);
        close();
    }

    /**
     * Return to the TWA to finish this activity with a payment success. Also transfer across the
     * purchase information.
     */
    private void completeWithSuccess(@NonNull Purchase purchase) {
        respondToTwa(true, false, purchase);
        close();
    }

    /**
     * Triggers the closing of this Activity with a delay.
     */
    private void close() {
        mHandler.postDelayed(this::finish, CLOSE_DELAY);
    }

    /**
     * Responds selectively depending on the success, cancellation or failure of the purchase flow.
     *
     * @param success   Whether the flow was a success.
     * @param cancelled Whether the flow was cancelled.
     * @param purchase  Purchase object, the representation of the payment action.
     */
    private void respondToTwa(boolean success, boolean cancelled, @Nullable Purchase purchase) {
        Intent launchIntent = getIntent();
        Uri data = launchIntent != null ? launchIntent.getData() : null;
        String resultUrl = data != null ? data.getQueryParameter(RESULT_URL_PARAM) : null;
        //Without a result url there is nothing to respond to.
        if (resultUrl == null) {
            Log.e(TAG, "No result url to respond to");
            return;
        }
        //Set the essential response values.
        String originalTransactionId = data.getQueryParameter(TRANSACTION_ID_PARAM);
        Uri.Builder builder = Uri.parse(resultUrl).buildUpon()
                .appendQueryParameter(CANCEL_RESPONSE_PARAM, encode(cancelled))
                .appendQueryParameter(SUCCESS_RESPONSE_PARAM, encode(success))
                .appendQueryParameter(TRANSACTION_ID_RESPONSE_PARAM, originalTransactionId);
        //Attempt to encode the response in Base 64 for return, if available.
        String googleResponse = createEncodedBase64JsonResponse(purchase);
        if (purchase != null && googleResponse != null) {
            builder.appendQueryParameter(SIGNATURE_RESPONSE_PARAM, purchase.getSignature())
                    .appendQueryParameter(GOOGLE_JSON_RESPONSE_PARAM, googleResponse);
        }
        //Return to the TWA.
        Uri result = builder.build();
        Intent intent = LaunchTwaAfterPaymentActivity.createIntent(this, result);
        startActivity(intent);
    }

    /**
     * Converts a {@link Purchase} into a {@link String} containing the byte[] representation of the
     * original Json, encoded into Base64.
     */
    private String createEncodedBase64JsonResponse(@Nullable Purchase purchase) {
        String data = null;
        if (purchase != null && purchase.getOriginalJson() != null) {
            byte[] dataBytes = purchase.getOriginalJson().getBytes();
            data = Base64.encodeToString(dataBytes, Base64.DEFAULT);
        }
        return data;
    }

    /**
     * Prints debugging information passed to the PaymentActivity.
     */
    private void printDebugUriOptions() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                Log.v(TAG, "Payment launching for: " + data.toString());
            }
        }
    }

    /**
     * Converts a boolean into a string. Either "1" or "0".
     *
     * @param value Value to encode.
     * @return Encoded value.
     */
    private static String encode(boolean value) {
        return value ? "1" : "0";
    }
}
