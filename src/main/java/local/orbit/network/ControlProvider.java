/*
 * Exposes a control surface to callers holding the DUMP permission. call("state") returns a Bundle
 * snapshot of the stored config and tunnel status. openFile("/config", "w") accepts new JSON
 * config through a pipe. On that write path, a background thread reads the caller's bytes, checks
 * them with Config.parse, and commits them to the same "control" preferences that Config.load
 * reads. It then starts TunnelService if VPN consent exists. The other provider operations check
 * the permission and then throw.
 */
package local.orbit.network;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ControlProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * enforceCallingOrSelfPermission throws SecurityException when the caller lacks DUMP, which is
     * why each entry point calls this first.
     */
    private void authorize() {
        getContext().enforceCallingOrSelfPermission(android.Manifest.permission.DUMP,
                "Control permission required");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        authorize();
        if (!"state".equals(method)) {
            throw new IllegalArgumentException("Unknown method");
        }
        Bundle b = new Bundle();
        Config c = Config.load(getContext());
        b.putBoolean("configured", c != null);
        // Empty strings rather than nulls mark "no config" and "engine not running", so readers
        // can fetch the keys without null checks.
        b.putString("session", c == null ? "" : c.session);
        b.putBoolean("prepared", VpnService.prepare(getContext()) == null);
        boolean running = TunnelService.nativeRunning();
        b.putBoolean("running", running);
        // The stored session is reported only while the native engine says it is running.
        b.putString("activeSession", running ? TunnelService.activeSession : "");
        b.putInt("uid", android.os.Process.myUid());
        b.putBoolean("vpnEstablished", TunnelService.established);
        return b;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        authorize();
        // Only the exact path /config with no query and a mode of exactly "w" is accepted; "rw" or
        // "wt" are refused.
        if (!"/config".equals(uri.getPath()) || uri.getQuery() != null || !"w".equals(mode)) {
            throw new FileNotFoundException("Write config only");
        }
        try {
            // The caller gets the write end p[1] and the reader thread owns p[0]; a reliable pipe
            // lets closeWithError on the read end report the rejection back to the writer's side.
            ParcelFileDescriptor[] p = ParcelFileDescriptor.createReliablePipe();
            new Thread(() -> {
                try {
                    // Closed at the end on success only, so a failure still reaches closeWithError.
                    InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(p[0]);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[512];
                    int n;
                    while ((n = input.read(b)) != -1) {
                        // The size check comes before the write. For example, 4000 stored bytes
                        // plus a 512-byte read gives 4512, which exceeds 4096 and fails without
                        // storing anything.
                        if (out.size() + n > 4096) {
                            throw new IllegalArgumentException();
                        }
                        out.write(b, 0, n);
                    }
                    String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    // The result is discarded: parse runs only to throw on bad input, and the raw
                    // string is stored for Config.load to parse again later.
                    Config.parse(json);
                    // commit is synchronous and returns false on failure; turning that into an
                    // exception sends the writer the rejection instead of a silent success.
                    if (!getContext().getSharedPreferences("control", Context.MODE_PRIVATE)
                            .edit().putString("config", json).commit()) {
                        throw new IllegalStateException();
                    }
                    // Without consent the config is saved but nothing starts; a later service
                    // start reloads it.
                    if (VpnService.prepare(getContext()) == null) {
                        getContext().startForegroundService(new Intent(getContext(), TunnelService.class));
                    }
                    input.close();
                } catch (Exception e) {
                    try {
                        p[0].closeWithError("Config rejected");
                    } catch (Exception ignored) {
                    }
                }
            }, "orbit-config").start();
            // This is returned before the thread finishes, so the caller writes while the thread
            // consumes.
            return p[1];
        } catch (Exception e) {
            throw new FileNotFoundException("Config unavailable");
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/json";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        authorize();
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        authorize();
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        authorize();
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        authorize();
        throw new UnsupportedOperationException();
    }
}
