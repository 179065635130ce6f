/*
 * Checks Config's parsing, its YAML output and its loading from stored preferences under
 * Robolectric. Each bad input is TestHost's valid config with a single key changed, added or
 * removed, so a failing case points to that one key.
 */
package local.orbit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Gives TestHost's valid s1 config with key removed when value is null, or added or
     * overwritten otherwise.
     */
    private static String with(String key, Object value) throws Exception {
        JSONObject o = new JSONObject(TestHost.config("s1"));
        if (value == null) {
            o.remove(key);
        } else {
            o.put(key, value);
        }
        return o.toString();
    }

    @Test
    public void parseKeepsPortPasswordAndSessionAndYamlCarriesThem() throws Exception {
        Config c = Config.parse(TestHost.config("s_1-A"));
        assertEquals(1080, c.port);
        assertEquals("s_1-A", c.session);
        // The YAML lines are matched with their two-space indent and trailing newline, and the
        // password must appear single-quoted.
        assertTrue(c.yaml().contains("  port: 1080\n"));
        assertTrue(c.yaml().contains("  password: '" + TestHost.PASSWORD + "'\n"));
    }

    @Test
    public void parseRefusesAnythingButTheFiveKeysWithValidValues() throws Exception {
        // The literal entry carries name instead of session, so a renamed key is refused. A port
        // given as a string, a 31-character or uppercase password, and a session with a space are
        // refused too.
        String[] bad = {
            with("session", null), with("extra", 1),
            "{\"host\":\"127.0.0.1\",\"port\":1080,\"username\":\"orbit\",\"password\":\""
                    + TestHost.PASSWORD + "\",\"name\":\"s1\"}",
            with("host", "10.0.0.1"), with("username", "root"),
            with("port", "1080"), with("port", 0), with("port", 65536),
            with("password", TestHost.PASSWORD.substring(1)), with("password", "a".repeat(129)),
            with("password", TestHost.PASSWORD.toUpperCase()),
            with("session", ""), with("session", "s".repeat(129)), with("session", "s 1"),
        };
        for (String json : bad) {
            assertThrows(json, Exception.class, () -> Config.parse(json));
        }
        // 65535 is the top of the accepted port range, while 0 and 65536 above are refused.
        assertEquals(65535, Config.parse(with("port", 65535)).port);
    }

    @Test
    public void loadGivesNullForNothingOrSomethingBadStored() {
        assertNull(Config.load(RuntimeEnvironment.getApplication()));
        // Stored text that parses as JSON but lacks every required key still yields null rather
        // than an exception.
        TestHost.prefs().edit().putString("config", "{}").commit();
        assertNull(Config.load(RuntimeEnvironment.getApplication()));
    }
}
