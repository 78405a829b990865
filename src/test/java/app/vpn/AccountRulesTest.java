/*
 * Tests ConfigLoader's access-key parsing and its control-origin list, pinning and failover, then
 * SubscriptionManager device binding against the test server from AppTestBase. ConfigLoader keeps
 * the active origin and its counters in static fields, so each test resets them afterwards.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldarex.vpn.AppTestBase;
import java.util.List;
import net.Net;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Rules of access keys, control origins and device binding. */
public class AccountRulesTest extends AppTestBase {
    /**
     * Two distinct origins, used to check the order and pinning of origins.
     */
    private static final String A = "http://127.0.0.1:1", B = "http://127.0.0.1:2";

    /**
     * Runs after every test so a pinned origin or leftover counters cannot leak into the next
     * test.
     */
    @After
    public void unpin() {
        ConfigLoader.activeOrigin = "";
        ConfigLoader.failures.set(0);
        ConfigLoader.hits.set(0);
    }

    @Test
    public void accessKeysAreFoundAndNormalised() {
        assertTrue(ConfigLoader.isAccessKey("raldarex-ab12-cd34:0123456789abcdef"));
        assertTrue(ConfigLoader.isAccessKey("ключ raldarex-ab12-cd34 0123456789abcdef"));
        assertFalse(ConfigLoader.isAccessKey("ключ xraldarex-ab12-cd34 0123456789abcdef"));
        assertFalse(ConfigLoader.isAccessKey("ключ RALDAREX-AB12 0123456789abcdef"));
        assertFalse(ConfigLoader.isAccessKey("raldarex-one-key://session"));
        assertFalse(ConfigLoader.isAccessKey("vless://u@h:1#RALDAREX-AB-12"));
        // Underscores and doubled separators are folded into single dashes and the id is
        // uppercased.
        ParsedCredentials c = ConfigLoader.parseAccessKey("raldarex_ab12__cd34  0123456789abcdef");
        assertEquals("RALDAREX-AB12-CD34", c.publicId);
        assertEquals("0123456789abcdef", c.secret);
        // Everything after the first colon is the secret, including further colons.
        assertEquals("x:y 0123456789abcdef", ConfigLoader.parseAccessKey("RALDAREX-AB12:x:y 0123456789abcdef").secret);
        // The secret here has 15 characters, one too few, so parsing gives null.
        assertNull(ConfigLoader.parseAccessKey("RALDAREX-AB12-CD34:0123456789abcde"));
        assertNull(ConfigLoader.parseAccessKey("ACME-AB12-CD34:0123456789abcdef"));
        // The key is cut out of the surrounding text and its quote marks.
        assertEquals("RALDAREX-AB12-CD34:0123456789abcdef", Net.extractLink("Ваш ключ: «RALDAREX-AB12-CD34:0123456789abcdef»."));
        assertEquals("raldarex-one-key://session", Net.extractLink("Открыть (raldarex-one-key://session)"));
    }

    @Test
    public void controlOriginsArePinnedAndFailOver() {
        prefs().edit().putString("last_good_control_origin", A).putString("control_origins", "[\"" + B + "/\",\"ftp://x\"]").commit();
        // The last good origin comes first, then the stored list with B's trailing slash removed
        // and the ftp entry dropped, then the server's own origin.
        assertEquals(List.of(A, B, server.origin()), ConfigLoader.collectOrigins(app));
        ConfigLoader.promoteOrigin(B);
        // Promoting B replaces A as the remembered origin, so A drops out of the list.
        assertEquals(List.of(B, server.origin()), ConfigLoader.collectOrigins(app));
        ConfigLoader.onOriginFailed(B);
        ConfigLoader.promoteOrigin(A);
        // Right after a failure, one promote does not move the pin to A; the second one at 515
        // does.
        assertEquals(B, ConfigLoader.activeOrigin);
        ConfigLoader.promoteOrigin(A);
        assertEquals(A, ConfigLoader.activeOrigin);
        ConfigLoader.onOriginFailed(B);
        ConfigLoader.onOriginFailed(A);
        ConfigLoader.onOriginFailed(A);
        // A failure of B does not unpin A, and A survives two failures of its own.
        assertEquals(A, ConfigLoader.activeOrigin);
        ConfigLoader.onOriginFailed(A);
        // The third failure of A clears the pin to empty.
        assertEquals("", ConfigLoader.activeOrigin);
    }

    @Test
    public void deviceBindsWithItsProofUpToTheLimit() throws Exception {
        JSONObject account = server.state().getJSONArray("accounts").getJSONObject(0);
        String uuid = "11111111-2222-3333-4444-555555555555";
        account.put("devices", new JSONArray());
        DeviceBindResult r = SubscriptionManager.INSTANCE.registerDevice(server.origin(), uuid, app, "abcdefgh12", false);
        assertTrue(r.error, r.ok);
        assertEquals(2, r.ipLimit);
        // With an empty device list the bind succeeds as the first of two allowed devices.
        assertEquals(1, r.devicesUsed);
        assertTrue(SubscriptionManager.isDeviceBound(app, "abcdefgh12"));
        account.put("devices", new JSONArray().put(new JSONObject().put("device_id", "and-a")).put(new JSONObject().put("device_id", "and-b")));
        r = SubscriptionManager.INSTANCE.registerDevice(server.origin(), uuid, app, "abcdefgh12", false);
        assertTrue(r.isDeviceLimitError());
        assertEquals("Достигнут лимит устройств", r.error);
        assertEquals(2, r.devicesUsed);
        account.put("devices", new JSONArray());
        // An empty proof is refused with its own code, before any device limit applies.
        assertEquals("proof_required", SubscriptionManager.INSTANCE.registerDevice(server.origin(), uuid, app, "", false).code);

        // an http mirror on another machine is skipped: the sub_id and proof would cross the network in clear
        // (the stand-in, as the http proxy for such addresses, would see them)
        prefs().edit().putString("origin_override", "http://mirror.invalid").commit();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Only requests made after this point are checked.
        int from = server.requests().size();
        try {
            r = SubscriptionManager.INSTANCE.registerDevice(server.origin(), uuid, app, "abcdefgh12", true);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertTrue(r.error, r.ok);
        // The bind still succeeds, yet no POST went to the plain-http mirror.
        assertFalse(requestedSince(from, "POST http://mirror.invalid"));
    }
}
