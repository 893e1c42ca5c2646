/*
 * Carries a result Uri in the intent's data and, on creation, hands it to TwaLauncher, which opens
 * the TWA there and then finishes this activity.
 */
package com.badoo.twa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Reopens the TWA at the result URL of a payment flow.
 */
public class LaunchTwaAfterPaymentActivity extends Activity {

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Uri uri) {
        // onCreate reads the Uri back from the intent's data.
        return new Intent(context, LaunchTwaAfterPaymentActivity.class).setData(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwaLauncher.launch(this, getIntent().getData());
    }
}
