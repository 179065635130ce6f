/*
 * Runs as a foreground VPN service that owns one tun interface and starts the native tproxy engine
 * on it, using a YAML file built from the stored Config. Each start command queues reload on a
 * single-thread executor, so reloads and the final cleanup run one at a time in submission order.
 * The static fields established and activeSession publish state to ControlActivity and
 * ControlProvider. closing is set at destroy so that reloads still queued return without work.
 */
package local.orbit.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TunnelService extends VpnService {
    /**
     * These are volatile because the worker thread writes them while main and binder threads read
     * them.
     */
    static volatile boolean established;
    static volatile String activeSession = "";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ParcelFileDescriptor tun;
    private volatile boolean closing;

    /**
     * LinkageError covers a native library or symbol that cannot be loaded, and that case counts
     * as not running.
     */
    static boolean nativeRunning() {
        try {
            return TProxyService.TProxyIsRunning();
        } catch (LinkageError e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("vpn", "網路隔離", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, ControlActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Going foreground in onCreate meets the deadline that startForegroundService imposes on
        // the started service.
        startForeground(1, new Notification.Builder(this, "vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("ORBIT 網路隔離")
                .setContentText("服務已啟動；請在 ORBIT 檢查連線及完整隔離狀態。")
                .setContentIntent(open)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.execute(this::reload);
        // START_STICKY has the system recreate the service after it is killed, and that new start
        // runs reload again.
        return START_STICKY;
    }

    private void reload() {
        // Without consent, establish cannot succeed, so nothing happens until consent exists.
        if (closing || VpnService.prepare(this) != null) {
            return;
        }
        try {
            // The interface is built once and reused; later reloads restart only the engine, so a
            // config change keeps the tunnel in place.
            if (tun == null) {
                // All IPv4 and IPv6 traffic is routed into the tunnel, and DNS goes to the mapdns
                // address used in the YAML. The app's own package is excluded from the VPN.
                tun = new VpnService.Builder()
                        .setSession("ORBIT 網路隔離")
                        .setMtu(1500)
                        .addAddress("10.20.0.1", 32)
                        .addAddress("fd00:20::1", 128)
                        .addRoute("0.0.0.0", 0)
                        .addRoute("::", 0)
                        .addDnsServer("10.20.0.2")
                        .addDisallowedApplication(getPackageName())
                        .establish();
                established = tun != null;
            }
            if (tun == null || closing) {
                return;
            }
            // The engine is stopped and the session cleared before the config loads. If the config
            // is missing or the restart fails, the interface stays up with no engine, which
            // matches ControlActivity's third status.
            activeSession = "";
            TProxyService.TProxyStopService();
            Config config = Config.load(this);
            if (config == null || closing) {
                return;
            }
            File f = new File(getFilesDir(), "tunnel.yml");
            try (FileOutputStream o = openFileOutput(f.getName(), MODE_PRIVATE)) {
                o.write(config.yaml().getBytes(StandardCharsets.UTF_8));
            }
            // activeSession is set only when the engine reports a successful start.
            if (TProxyService.TProxyStartService(f.getAbsolutePath(), tun.getFd())) {
                activeSession = config.session;
            }
        } catch (Exception | LinkageError ignored) {
        }
    }

    private void cleanup() {
        // closing is set on the calling thread before anything is queued, so any reload that runs
        // afterward returns early instead of rebuilding the interface.
        closing = true;
        worker.execute(() -> {
            activeSession = "";
            try {
                TProxyService.TProxyStopService();
            } catch (LinkageError ignored) {
            }
            if (tun != null) {
                try {
                    tun.close();
                } catch (Exception ignored) {
                }
                tun = null;
            }
            established = false;
        });
        // shutdown lets the queued cleanup task finish but rejects any later execute call.
        worker.shutdown();
    }

    @Override
    public void onRevoke() {
        // stopSelf leads to onDestroy, which runs cleanup and closes the interface.
        stopSelf();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }
}
