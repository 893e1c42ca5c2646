package com.badoo.twa;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.TrustedWebUtils;

/**
 * Opens a Uri in the Trusted Web Activity: binds to the browser's Custom Tabs service, makes a
 * session and launches the TWA with it, then finishes the activity.
 */
final class TwaLauncher {

    private TwaLauncher() {
    }

    static void launch(@NonNull Activity activity, @NonNull Uri uri) {
        CustomTabsClient.bindCustomTabsService(activity, CustomTabsClient.getPackageName(activity, null),
                new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        final CustomTabsIntent intent =
                                new CustomTabsIntent.Builder(client.newSession(null)).build();
                        TrustedWebUtils.launchAsTrustedWebActivity(activity, intent, uri);
                        activity.unbindService(this);
                        activity.finish();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                });
    }
}
