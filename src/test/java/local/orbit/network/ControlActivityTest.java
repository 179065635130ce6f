/*
 * Drives ControlActivity through Robolectric: the consent request on launch, the status line as
 * consent, the interface and the engine come up, and its two buttons. Views are found by position
 * in the first child of the content view, so reordering the layout's children breaks these tests.
 * The status is read only after the main looper is idled, so posted updates have landed.
 */
package local.orbit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private final ActivityController<ControlActivity> controller =
            Robolectric.buildActivity(ControlActivity.class);

    @Before
    public void reset() {
        TestHost.reset();
    }

    /**
     * Index 0 is the title, 1 the status line, 2 the authorize button and 3 the VPN settings
     * button, as the tests below use them.
     */
    private TextView view(int index) {
        ViewGroup p = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) p.getChildAt(index);
    }

    private String status() {
        // Idling for a second runs the updates the activity posts to the main thread, which the
        // status text depends on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return view(1).getText().toString();
    }

    @Test
    public void screenAsksForConsentAndFollowsTheTunnelThroughItsStages() throws Exception {
        controller.setup();
        assertTrue(view(0).getText().toString().startsWith("ORBIT 網路隔離"));
        ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Request code 10 is the consent request; the same code is expected when the authorize
        // button asks again.
        assertEquals(10, ask.requestCode);
        assertEquals("目前狀態：尚未取得 VPN 授權。", status());
        // A recreation, such as after rotation, does not ask again.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // A null prepare result makes VpnService.prepare report that consent was already given,
        // and the next status read reflects that.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("目前狀態：已取得 VPN 授權，VPN 介面尚未建立。", status());

        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class).create();
        // No config is stored yet, so the service brings up the interface without the engine.
        TestHost.start(service);
        assertEquals("目前狀態：VPN 介面已建立，轉送引擎尚未運作；介面保留以阻擋流量。", status());

        TestHost.store("s1");
        TestHost.start(service);
        assertEquals("目前狀態：VPN 介面與轉送引擎已啟動；台灣出口、連線及完整隔離仍待 Windows 端確認。", status());
        service.destroy();
        // destroy shuts the worker down, and drain waits for it, so no task outlives the test.
        TestHost.drain(service.get());
    }

    @Test
    public void authorizeAsksWithoutConsentAndStartsTheServiceWithIt() {
        controller.setup();
        ShadowActivity.IntentForResult ask = shadowOf(controller.get()).getNextStartedActivityForResult();

        // Without consent, the click only repeats the request and starts nothing.
        view(2).performClick();
        assertEquals(10, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        assertNull(TestHost.startedService());

        // A cancelled answer starts nothing; only RESULT_OK starts TunnelService.
        shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(TestHost.startedService());
        shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(TunnelService.class.getName(), TestHost.startedService());

        ShadowVpnService.setPrepareResult(null);
        // Once consent exists, the button starts the service directly.
        view(2).performClick();
        assertEquals(TunnelService.class.getName(), TestHost.startedService());
    }

    @Test
    public void vpnSettingsButtonOpensTheSystemVpnSettings() {
        controller.setup();
        view(3).performClick();
        assertEquals(Settings.ACTION_VPN_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
