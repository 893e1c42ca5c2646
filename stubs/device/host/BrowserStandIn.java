/*
 * Host stand-in for the device's browser: not a browser, a Custom Tabs service that accepts every
 * session, so that the app can open its Trusted Web Activity here. Tests and the start example
 * install it as a device has it; the app never names it.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class BrowserStandIn extends CustomTabsService {
    public static final String PACKAGE = "org.example.browser";

    /**
     * Makes the stand-in the browser that opens web links and serves Custom Tabs.
     */
    public static void install(Application application) {
        ComponentName browser = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, links);
        ComponentName service = new ComponentName(PACKAGE, BrowserStandIn.class.getName());
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.setupService(BrowserStandIn.class).onBind(bind));
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
                                   List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin,
                                           Bundle extras) {
        return true;
    }
}
