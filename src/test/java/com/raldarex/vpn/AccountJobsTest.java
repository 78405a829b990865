package com.raldarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.vpn.SubscriptionManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** One-key activation, session refresh, TV pairing code, account and device binding. */
public class AccountJobsTest extends AppTestBase {
    private static final String KEY = "RALDAREX-AB12-CD34:0123456789abcdef0123";
    private static final String SAVED = "Сохранено · серверов 2";

    private TvActivity screen() throws Exception {
        server.state().getJSONArray("accounts").getJSONObject(0).put("devices", new JSONArray());
        return Robolectric.buildActivity(TvActivity.class).setup().get();
    }

    /** The user types text into the URL field and presses the load button. */
    private static void load(TvActivity a, String text) {
        a.binding.urlInput.setText(text);
        a.binding.loadButton.performClick();
    }

    /** A request made by the outside world (the bot, another device), not by the app. */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** An access key activates on the control origin; tokens, origins and the bundle are saved; a bad key shows its error. */
    @Test
    public void accessKeyActivatesAndSavesTheBundle() throws Exception {
        TvActivity a = screen();
        load(a, "RALDAREX-AB12-CD34:0123456789abcdefWRONG");
        waitFor("error", () -> ShadowToast.showedToast("Неверный ключ доступа"));
        int from = server.requests().size();
        load(a, KEY);
        waitFor("saved", () -> ShadowToast.showedToast(SAVED));
        String o = server.origin();
        assertTrue(requestedSince(from, "POST /v1/auth/activate") && requestedSince(from, "GET /v1/config"));
        assertTrue(prefs().getString("raldarex_refresh", "").startsWith("rt_"));
        assertEquals("RALDAREX-AB12-CD34", prefs().getString("raldarex_public_id", ""));
        assertEquals(o, prefs().getString("last_good_control_origin", ""));
        assertEquals(o, new JSONArray(prefs().getString("control_origins", "[]")).getString(0));
        assertEquals(o + "/user/abcdefgh12", prefs().getString("sub", ""));
        assertEquals(2, SubscriptionManager.getNodes(a).size());
    }

    /** Raldarex-one-key:// refreshes the session with the stored refresh token; without one it says so. */
    @Test
    public void oneKeyLinkRefreshesTheSession() throws Exception {
        TvActivity a = screen();
        load(a, "raldarex-one-key://session");
        waitFor("no token", () -> ShadowToast.showedToast("Нет refresh_token"));
        String old = post("/v1/auth/activate", new JSONObject().put("one_key", KEY).put("device_id", "and-j9")).getString("refresh_token");
        prefs().edit().putString("raldarex_refresh", old).commit();
        int from = server.requests().size();
        load(a, "raldarex-one-key://session");
        waitFor("refreshed", () -> ShadowToast.showedToast(SAVED));
        assertTrue(requestedSince(from, "POST /v1/auth/refresh") && requestedSince(from, "GET /v1/config"));
        String now = prefs().getString("raldarex_refresh", "");
        assertTrue(now, now.startsWith("rt_") && !now.equals(old));
        assertEquals(server.origin() + "/user/abcdefgh12", prefs().getString("sub", ""));
    }

    /** The code button shows a code and its hint, polls it, loads and connects the subscription the bot links; a code expires. */
    @Test
    public void pairingCodeLinkedByTheBotLoadsAndConnects() throws Exception {
        String local = "http://localhost:" + server.getPort();
        prefs().edit().putString("origin_override", local).commit();
        TvActivity a = screen();
        int from = server.requests().size();
        a.binding.codeButton.performClick();
        waitFor("code", () -> !a.pendingCode.isEmpty());
        String code = a.pendingCode;
        assertEquals(String.join(" ", code.split("")), a.binding.codeText.getText().toString());
        assertEquals("В Telegram-боте: «ТВ-код» → отправьте " + code, a.binding.hintText.getText().toString());
        waitFor("poll", () -> requestedSince(from, "GET /app/api/tv/pair/status?code=" + code));
        post("/app/api/tv/pair/link", new JSONObject().put("code", code).put("token", "abcdefgh12"));
        waitFor("connect", () -> {
            Intent i = shadowOf(app).peekNextStartedService();
            return i != null && i.getComponent().getClassName().equals(RaldarexVpnService.class.getName());
        });
        assertEquals(local + "/user/abcdefgh12", SubscriptionManager.getSubscriptionUrl(a));
        a.binding.codeButton.performClick();
        waitFor("new code", () -> !a.pendingCode.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(901));
        waitFor("expiry", () -> a.binding.codeText.getText().toString().equals("Код истёк — нажмите «Код из бота» ещё раз"));
    }

    /** After a load the app asks the subscription origin for the account of the selected node. */
    @Test
    public void loadRequestsTheAccount() throws Exception {
        TvActivity a = screen();
        int from = server.requests().size();
        load(a, "http://localhost:" + server.getPort() + "/user/abcdefgh12");
        // the account request that follows this load's own fetch (an earlier test's load asks for the same account)
        waitFor("account", () -> {
            int fetch = server.requests().lastIndexOf("GET /user/abcdefgh12");
            return fetch >= from && requestedSince(fetch, "GET /pay/account/11111111-2222-3333-4444-555555555555");
        });
    }
}
