/*
 * Runs TunnelService's start commands through TestHost, which waits on the service's worker. It
 * checks the static flags, TProxyService's running state and the tunnel.yml the service writes to
 * its files directory. The cases cover a full start, restart and teardown, a start with no stored
 * config, and a start without VPN consent.
 */
package local.orbit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private final ServiceController<TunnelService> service =
            Robolectric.buildService(TunnelService.class);

    @Before
    public void reset() {
        TestHost.reset();
    }

    private String yaml() throws Exception {
        // Reads the YAML the service wrote for the engine, to compare with what Config.yaml
        // produces for the stored config.
        return new String(Files.readAllBytes(new File(service.get().getFilesDir(), "tunnel.yml").toPath()), "UTF-8");
    }

    @Test
    public void startsTheEngineOnTheTunWithTheStoredConfigAndCleansUp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TestHost.store("s1");
        TestHost.start(service.create());
        // The service runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(TunnelService.established);
        assertTrue(TProxyService.TProxyIsRunning());
        assertEquals("s1", TunnelService.activeSession);
        assertEquals(Config.load(service.get()).yaml(), yaml());

        // A later start with a new config restarts the engine on it.
        TestHost.store("s2");
        // This start reuses the same service instance without create, as a second start command to
        // a running service would.
        TestHost.start(service);
        assertEquals("s2", TunnelService.activeSession);
        assertEquals(Config.load(service.get()).yaml(), yaml());

        // onRevoke only asks the service to stop itself; the flags are checked only after destroy
        // and after the worker has drained.
        service.get().onRevoke();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        TestHost.drain(service.get());
        assertFalse(TunnelService.established);
        assertFalse(TProxyService.TProxyIsRunning());
        assertEquals("", TunnelService.activeSession);
    }

    @Test
    public void withoutAConfigTheTunStaysUpWithNoEngine() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TestHost.start(service.create());
        assertTrue(TunnelService.established);
        assertFalse(TProxyService.TProxyIsRunning());
        assertEquals("", TunnelService.activeSession);
    }

    @Test
    public void withoutConsentNothingStarts() throws Exception {
        TestHost.store("s1");
        TestHost.start(service.create());
        // The prepare result is not set to null here, so the interface does not come up, the
        // engine does not start and no YAML file is written.
        assertFalse(TunnelService.established);
        assertFalse(TProxyService.TProxyIsRunning());
        assertFalse(new File(service.get().getFilesDir(), "tunnel.yml").exists());
    }
}
