/*
 * The device's part, for tests and the start example: installs the Play Store and browser
 * stand-ins, then, while the app runs, lets the main looper's time pass, starts each app activity
 * that the app asks for, answers the Play Store's screens with the stand-in's answer, and keeps
 * the Intent that the TWA is opened with.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.TrustedWebUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    private static final long TIMEOUT = 30000;
    private static final long STEP = 10;

    public final Application application = RuntimeEnvironment.getApplication();
    public final PlayStoreStandIn playStore;
    /** The Intent that the TWA was last opened with. */
    public Intent twa;
    private Activity mLastActivity;

    public Device() throws Exception {
        playStore = PlayStoreStandIn.install(application);
        BrowserStandIn.install(application);
    }

    /** Starts an app activity with the intent and sets it up to resumed. */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        mLastActivity = activity;
        return activity;
    }

    /** Runs the app until it opens the TWA, and answers that Intent. */
    public Intent runUntilTwa() throws Exception {
        twa = null;
        runUntil(() -> twa != null);
        return twa;
    }

    /** Runs the app until the condition holds, the main looper's time passing as real time does. */
    @SuppressWarnings("unchecked")
    public void runUntil(BooleanSupplier done) throws Exception {
        long begin = System.currentTimeMillis();
        for (long passed = 0; !done.getAsBoolean(); ) {
            long now = System.currentTimeMillis() - begin;
            if (now > TIMEOUT) {
                throw new IllegalStateException("The app did not get there in " + TIMEOUT + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(STEP);
            } else if (next.hasExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY)) {
                twa = next;
            } else if (PlayStoreStandIn.isScreen(next)) {
                playStore.answer(next, mLastActivity);
            } else if (application.getPackageName().equals(next.getComponent().getPackageName())) {
                start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            }
        }
    }
}
