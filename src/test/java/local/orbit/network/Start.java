/*
 * Runs the app under Robolectric as its host: launches ControlActivity as the launcher would,
 * answers the VPN consent dialog as the user would, runs the service the app asks for as the
 * system would, and prints the screen before and after. Run it with mvn -q test -Dtest=Start.
 */
package local.orbit.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(ControlActivity.class, launch).setup().get();
        print(activity.findViewById(android.R.id.content));

        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("> VPN consent dialog answered OK");
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("> system starts " + service.getComponent().getShortClassName());
        Robolectric.buildService(TunnelService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 50 && !TunnelService.established; i++) {
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
    }
}
