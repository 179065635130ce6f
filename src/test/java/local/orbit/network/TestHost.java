package local.orbit.network;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hev.htproxy.TProxyService;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: a valid config, the preferences it is stored in, and the service's worker. */
final class TestHost {
    static final String PASSWORD = "0123456789abcdef0123456789abcdef";

    static String config(String session) {
        return "{\"host\":\"127.0.0.1\",\"port\":1080,\"username\":\"orbit\",\"password\":\""
                + PASSWORD + "\",\"session\":\"" + session + "\"}";
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("control", Context.MODE_PRIVATE);
    }

    static void store(String session) {
        prefs().edit().putString("config", config(session)).commit();
    }

    /** The class of the next service the app asked the system to start, or null. */
    static String startedService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Runs one start command and waits until the service's worker has done it. */
    static void start(ServiceController<TunnelService> service) throws Exception {
        service.startCommand(0, 1);
        drain(service.get());
    }

    /** Waits for the worker's queue: with a sentinel task, or for its end once destroy shut it. */
    static void drain(TunnelService service) throws Exception {
        Field worker = TunnelService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ExecutorService executor = (ExecutorService) worker.get(service);
        if (executor.isShutdown()) {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } else {
            executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        }
    }

    /** The static state outlives a test's application, so each test starts from a stopped tunnel. */
    static void reset() {
        TunnelService.established = false;
        TunnelService.activeSession = "";
        TProxyService.TProxyStopService();
    }
}
