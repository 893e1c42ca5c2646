/*
 * The start example: the app started here as on a device, with the stand-ins installed and a
 * small catalogue in the Play Store stand-in. With no -Duri it starts the launcher activity; with
 * -Duri=<deep link> it starts PaymentActivity with that Uri. It prints the Intent that the TWA is
 * opened with.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.badoo.twa.LauncherActivity;
import com.badoo.twa.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        device.playStore.addProduct("credits_100", "inapp", "1.99", null);
        device.playStore.addProduct("premium_month", "subs", "9.99", null);
        String uri = System.getProperty("uri");
        Activity started = uri == null
                ? device.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN))
                : device.start(PaymentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        device.runUntil(() -> device.twa != null || started.isFinishing());
        System.out.println(device.twa == null ? "The TWA was not opened." : "The TWA is opened with "
                + device.twa + "\n  at " + device.twa.getData());
    }
}
