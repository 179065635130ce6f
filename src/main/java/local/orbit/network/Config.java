/*
 * Parses and checks a JSON object with exactly five keys, keeps only port, password and session,
 * reads that JSON from the "control" preferences, and renders it as a YAML document for the tunnel
 * engine. load turns every read or parse failure into null, so callers treat null as "not
 * configured". yaml inserts only port and password, and parse has already limited these to a
 * numeric range and to hex characters.
 */
package local.orbit.network;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

final class Config {
    final int port;
    final String password, session;

    private Config(int port, String password, String session) {
        this.port = port;
        this.password = password;
        this.session = session;
    }

    static Config parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // The exact count plus the key whitelist below means host, port, username, password and
        // session must all be present, and any extra or missing key fails.
        if (o.length() != 5) {
            throw new IllegalArgumentException("Invalid config");
        }
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("host") && !key.equals("port") && !key.equals("username")
                    && !key.equals("password") && !key.equals("session")) {
                throw new IllegalArgumentException("Invalid config");
            }
        }
        // host and username are checked but not stored; only these fixed values pass, and they
        // match the fixed address and username that yaml writes.
        if (!"127.0.0.1".equals(o.get("host")) || !"orbit".equals(o.get("username"))) {
            throw new IllegalArgumentException("Invalid endpoint");
        }
        Object port = o.get("port");
        Object password = o.get("password");
        Object session = o.get("session");
        // port must be a JSON integer from 1 to 65535, so a quoted "8080" fails the instanceof
        // check. password must be 32 to 128 lowercase hex characters. session must be 1 to 128
        // letters, digits, underscores or hyphens.
        if (!(port instanceof Integer)
                || (Integer) port < 1 || (Integer) port > 65535
                || !(password instanceof String)
                || !((String) password).matches("[a-f0-9]{32,128}")
                || !(session instanceof String)
                || !((String) session).matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Invalid config");
        }
        return new Config((Integer) port, (String) password, (String) session);
    }

    static Config load(Context context) {
        try {
            // A missing key yields "", which JSONObject rejects, so a device with no stored config
            // also gets null.
            return parse(context.getSharedPreferences("control", Context.MODE_PRIVATE)
                    .getString("config", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * password can only hold hex digits, so wrapping it in single quotes cannot break the YAML
     * quoting.
     */
    String yaml() {
        return "tunnel:\n"
                + "  mtu: 1500\n"
                + "  ipv4: 10.20.0.1\n"
                + "  ipv6: 'fd00:20::1'\n"
                + "  icmp: 'off'\n"
                + "socks5:\n"
                + "  address: 127.0.0.1\n"
                + "  port: " + port + "\n"
                + "  username: 'orbit'\n"
                + "  password: '" + password + "'\n"
                + "  udp: 'udp'\n"
                + "mapdns:\n"
                + "  address: 10.20.0.2\n"
                + "  port: 53\n"
                + "  network: 198.18.0.0\n"
                + "  netmask: 255.254.0.0\n"
                + "  cache-size: 10000\n"
                + "misc:\n"
                + "  log-file: null\n"
                + "  log-level: error\n"
                + "  max-session-count: 512\n"
                + "  connect-timeout: 10000\n";
    }
}
