/*
 * Stand-in for the Java face of the native tun-to-SOCKS5 engine, which is not rebuilt here. It
 * forwards no traffic: a start succeeds only for a readable config file and an open descriptor,
 * and the running flag lasts until the next stop.
 */
package hev.htproxy;

import java.io.File;

public final class TProxyService {
    private static volatile boolean running;

    public static boolean TProxyStartService(String path, int fd) {
        running = new File(path).canRead() && fd >= 0;
        return running;
    }

    public static void TProxyStopService() {
        running = false;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }
}
