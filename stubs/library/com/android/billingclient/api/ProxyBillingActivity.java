/*
 * Replacement for the Play Billing Library 1.x ProxyBillingActivity, which no registry serves:
 * it starts the Play Store's purchase or subscription management screen for a result, and hands
 * the response code and the result's extras to the caller's result receiver.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.billingclient.util.BadooBillingHelper;

public class ProxyBillingActivity extends Activity {
    private static final String TAG = "ProxyBillingActivity";
    private static final int REQUEST_CODE = 100;

    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mResultReceiver = intent.getParcelableExtra("result_receiver");
        PendingIntent screen = intent.hasExtra("BUY_INTENT")
                ? intent.getParcelableExtra("BUY_INTENT")
                : intent.getParcelableExtra("SUBS_MANAGEMENT_INTENT");
        try {
            startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            BadooBillingHelper.logWarn(TAG, "Got exception while trying to start the Play Store screen: " + e);
            mResultReceiver.send(6, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = data == null ? null : data.getExtras();
        mResultReceiver.send(BadooBillingHelper.getResponseCodeFromBundle(extras, TAG), extras);
        finish();
    }
}
