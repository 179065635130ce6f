/*
 * Exercises the control content provider as a shell client would. A state call returns a Bundle
 * snapshot, and a write-only config file has its contents read on a thread named orbit-config,
 * checked, stored in preferences and, with VPN consent, used to start TunnelService. Every test
 * begins from a reset tunnel with the DUMP permission granted. One test revokes it to show that
 * both entry points refuse callers without it.
 */
package local.orbit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ControlProviderTest {
    private static final Uri ROOT = Uri.parse("content://local.orbit.network.control");
    private static final Uri CONFIG = Uri.parse("content://local.orbit.network.control/config");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void reset() {
        TestHost.reset();
        // Both the call and the file open check DUMP, so without this grant the calls below would
        // throw SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
    }

    /** Writes as `content write` does, then waits for the provider's reader thread. */
    private void write(String json) throws Exception {
        // Closing the AutoCloseOutputStream closes the write end, which ends the reader's input.
        // The reader runs on its own thread, so results are checked only after awaitReader.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(CONFIG);
             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(client.openFile(CONFIG, "w"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        awaitReader();
    }

    private static void awaitReader() throws InterruptedException {
        // Joins each live thread named orbit-config for up to five seconds. If the reader has
        // already ended, none is found and the wait returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("orbit-config")) {
                t.join(5000);
            }
        }
    }

    /** The snapshot as configured,session,prepared,running,activeSession,vpnEstablished; uid checked. */
    private String state() {
        Bundle b = resolver.call(ROOT, "state", null, null);
        assertEquals(android.os.Process.myUid(), b.getInt("uid"));
        // A null string would print as null, so the expected fresh snapshot
        // false,,false,false,,false shows the provider sends empty strings for both sessions.
        return b.getBoolean("configured") + "," + b.getString("session") + "," + b.getBoolean("prepared")
                + "," + b.getBoolean("running") + "," + b.getString("activeSession") + "," + b.getBoolean("vpnEstablished");
    }

    @Test
    public void stateReportsAnEmptyAndARunningTunnel() throws Exception {
        assertEquals("false,,false,false,,false", state());

        ShadowVpnService.setPrepareResult(null);
        TestHost.store("s1");
        // With consent and a stored s1 config, one start brings up the interface and the engine,
        // so every flag turns true and both sessions read s1.
        TestHost.start(Robolectric.buildService(TunnelService.class).create());
        assertEquals("true,s1,true,true,s1,true", state());
    }

    @Test
    public void refusesUnknownMethodsOtherOperationsAndCallersWithoutDump() {
        assertThrows(IllegalArgumentException.class, () -> resolver.call(ROOT, "stop", null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(CONFIG, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(CONFIG, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(CONFIG, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(CONFIG, null, null));
        // The permission is denied only after the earlier refusals, so those come from the method
        // or the operation, not from the permission.
        shadowOf(app).denyPermissions(Manifest.permission.DUMP);
        assertThrows(SecurityException.class, () -> resolver.call(ROOT, "state", null, null));
        assertThrows(SecurityException.class, () -> write(TestHost.config("s1")));
    }

    @Test
    public void configWriteStoresValidJsonAndStartsTheServiceWithConsent() throws Exception {
        write(TestHost.config("s1"));
        assertEquals(TestHost.config("s1"), TestHost.prefs().getString("config", null));
        // Without consent the config is still stored, but no service start is requested.
        assertNull(TestHost.startedService());

        ShadowVpnService.setPrepareResult(null);
        // A second valid write replaces the stored config and, now that consent exists, starts
        // TunnelService.
        write(TestHost.config("s2"));
        assertEquals(TestHost.config("s2"), TestHost.prefs().getString("config", null));
        assertEquals(TunnelService.class.getName(), TestHost.startedService());
    }

    @Test
    public void configWriteRefusesBadJsonOversizeAndOtherTargets() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Truncated JSON is refused; the checks below that nothing was stored cover this write
        // too.
        write("{\"host\":");
        // Valid JSON padded past 4096 bytes fails on size alone, and the writer, still open, is told.
        ContentProviderClient client = resolver.acquireContentProviderClient(CONFIG);
        // The descriptor stays open while the reader finishes, so its checkError can see the error
        // the read end was closed with.
        try (ParcelFileDescriptor pfd = client.openFile(CONFIG, "w")) {
            new FileOutputStream(pfd.getFileDescriptor())
                    .write((TestHost.config("s1") + " ".repeat(4096)).getBytes(StandardCharsets.UTF_8));
            awaitReader();
            assertThrows(IOException.class, pfd::checkError);
        }
        assertNull(TestHost.prefs().getString("config", null));
        assertNull(TestHost.startedService());

        // Only the exact config path, with no query and in plain w mode, opens. Another path, a
        // query string or rw each give FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> client.openFile(Uri.withAppendedPath(ROOT, "other"), "w"));
        assertThrows(FileNotFoundException.class, () -> client.openFile(CONFIG.buildUpon().query("a=1").build(), "w"));
        assertThrows(FileNotFoundException.class, () -> client.openFile(CONFIG, "rw"));
        // The client was acquired outside try-with-resources so it could be reused for the refused
        // opens, and it is closed here by hand.
        client.close();
    }
}
