/*
 * Replacement for the Trusted Web Activity support library's Utils, which no registry serves:
 * the bar colours that PaymentActivity sets on its window.
 */
package android.support.customtabs.trusted;

import android.app.Activity;

public class Utils {

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }
}
