/*
 * Replacement for the Play Billing Library 1.x BillingBroadcastManager, which no registry serves:
 * it holds the purchases listener and, while registered, hands it the purchases that the Play
 * Store's purchases-updated broadcast carries.
 */
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.billingclient.util.BadooBillingHelper;

import java.util.ArrayList;
import java.util.List;

class BillingBroadcastManager {
    private static final String TAG = "BillingBroadcastManager";
    private static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            List<Purchase> purchases = new ArrayList<>();
            List<BadooPurchase> received = BadooBillingHelper.extractPurchases(extras);
            if (received != null) {
                for (BadooPurchase purchase : received) {
                    purchases.add(purchase.toPurchase());
                }
            }
            mListener.onPurchasesUpdated(BadooBillingHelper.getResponseCodeFromBundle(extras, TAG), purchases);
        }
    };

    BillingBroadcastManager(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    PurchasesUpdatedListener getListener() {
        return mListener;
    }

    void registerReceiver() {
        if (!mRegistered) {
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION));
            mRegistered = true;
        }
    }

    void destroy() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
