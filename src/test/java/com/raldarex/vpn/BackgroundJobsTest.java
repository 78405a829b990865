/*
 * Checks the jobs that run without the user: the periodic subscription refresh while connected,
 * the update check and download, the boot and keep-alive broadcasts that start the VPN service,
 * and expiry reminders through alarms and notifications. Tests move time with Robolectric's main
 * looper. They read outcomes from the server's request log, prefs, started service intents,
 * scheduled alarms, notifications and toasts. Server edits are undone in finally blocks, and the
 * core is stopped after each test.
 */
package com.raldarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import app.vpn.SubscriptionManager;
import app.vpn.XrayManager;
import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;

public class BackgroundJobsTest extends AppTestBase {
    /**
     * Reminder slots are checked in Moscow time, so the asserted hours do not depend on the host's
     * zone.
     */
    private static final ZoneId MSK = ZoneId.of("Europe/Moscow");
    /**
     * A day in seconds, the unit of expire_at. It is multiplied by 1000 where milliseconds are
     * compared.
     */
    private static final long DAY = 86400;

    @After
    public void stopCore() {
        XrayManager.stop();
    }

    private JSONObject stubSub() throws Exception {
        // Returns the live state object, so put calls change what the server serves from then on.
        return server.state().getJSONArray("subscriptions").getJSONObject(0);
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    /** The armed alarm whose broadcast has this action (and kind extra), or null. */
    private ScheduledAlarm alarm(String action, String kind) {
        // Returns the first alarm in the shadow's list whose intent has the action and, when kind
        // is given, the same "kind" extra.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (kind == null || kind.equals(i.getStringExtra("kind")))) return a;
        }
        return null;
    }

    private static int mskHour(long ms) {
        return ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), MSK).getHour();
    }

    private static long msk(int hour, int minute) {
        // All times are on one fixed day, so the slot comparisons below share a date.
        return ZonedDateTime.of(2030, 5, 10, hour, minute, 0, 0, MSK).toInstant().toEpochMilli();
    }

    private void assertSlot(ScheduledAlarm a) {
        assertNotNull(a);
        // A valid slot hour lies in [8, 21) Moscow time.
        assertTrue(mskHour(a.triggerAtTime) >= 8 && mskHour(a.triggerAtTime) < 21);
    }

    /** While connected, the 90 s timer reloads the saved subscription silently; the core restarts only for a new node. */
    @Test
    public void autoRefreshReloadsSilentlyAndRestartsOnlyOnNodeChange() throws Exception {
        // The original nodes and usage are kept so the finally block can restore them.
        JSONArray nodes = stubSub().getJSONArray("nodes");
        long used = stubSub().getLong("used");
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        int from = server.requests().size();
        a.submit("http://localhost:" + server.getPort() + "/sub/abcdefgh12", false, false);
        // Each finished load ends with the account request (TvActivity.syncViews), sent on a worker thread.
        waitFor("saved", () -> "Сохранено · серверов 2".equals(toast()) && requestedSince(from, "GET /pay/account/"));
        // The core is launched from the saved config so that the refresh runs in its connected
        // state.
        XrayManager.launch(SubscriptionManager.getRawJson(app), 0, m -> kotlin.Unit.INSTANCE);
        // Baseline toast count: the silent reload must add no toasts.
        int toasts = ShadowToast.shownToastCount();
        try {
            int loads = server.requests().size();
            // 5L << 30 is 5 368 709 120 bytes. Seeing it in used_bytes shows the reload saved the
            // new headers.
            stubSub().put("used", 5L << 30);
            // Advancing the main looper by 90 s fires the refresh timer once.
            ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
            waitFor("silent reload", () -> requestedSince(loads, "GET /pay/account/"));
            assertTrue(requestedSince(loads, "GET /sub/abcdefgh12"));
            assertEquals(5L << 30, prefs().getLong("used_bytes", 0));
            // The nodes are unchanged, so no service intent is sent.
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals(toasts, ShadowToast.shownToastCount());

            // The server now offers only the second node. The next tick saves it and restarts: a
            // STOP intent first, then a start with no action.
            stubSub().put("nodes", new JSONArray().put(nodes.getString(1)));
            ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
            waitFor("restart", () -> shadowOf(app).peekNextStartedService() != null);
            assertEquals(nodes.getString(1), SubscriptionManager.getRawSubscription(app));
            assertEquals("com.raldarex.vpn.STOP", shadowOf(app).getNextStartedService().getAction());
            waitFor("start", () -> shadowOf(app).peekNextStartedService() != null);
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(RaldarexVpnService.class.getName(), start.getComponent().getClassName());
            assertNull(start.getAction());
        } finally {
            stubSub().put("nodes", nodes).put("used", used);
        }
    }

    /** The check button fetches the manifest, downloads the offered APK on Wi-Fi and rejects the unsigned file. */
    @Test
    public void updateButtonDownloadsAndRejectsUnsignedApk() throws Exception {
        File data = File.createTempFile("update", ".json");
        data.deleteOnExit();
        // The generated APK is 16 000 000 bytes, above the size limit tested elsewhere, so the
        // rejection expected here comes from the signature.
        Files.writeString(data.toPath(), "{\"update\":{\"version_code\":2,\"version_name\":\"2.0\",\"generate_bytes\":16000000}}");
        StubServer updates = StubServer.start(data, 0);
        try {
            // Points the app at the update server for this test only, since setUp resets the
            // override before each test.
            prefs().edit().putString("origin_override", updates.origin()).commit();
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The active network is given Wi-Fi transport with internet, because the download
            // happens on Wi-Fi.
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
            a.binding.checkButton.performClick();
            String rejected = "Подпись APK не совпадает с установленным приложением — обновление отклонено";
            waitFor("rejection", () -> rejected.equals(toast()));
            String apk = updates.origin() + "/app/RALDAREX-VPN-TV.apk";
            assertTrue(updates.requests().contains("GET /app/update.json"));
            assertTrue(updates.requests().contains("GET /app/RALDAREX-VPN-TV.apk"));
            assertEquals(apk, prefs().getString("pending_update", ""));
            assertEquals(2, prefs().getInt("pending_update_code", 0));
        } finally {
            updates.stop();
        }
    }

    /** After boot, reminders are re-armed and, with auto-connect and a saved node, the VPN starts 4 s later. */
    @Test
    public void bootRearmsRemindersAndStartsVpnAfterFourSeconds() throws Exception {
        // The expiry is 10 days away, so every reminder kind still lies ahead and gets an alarm.
        prefs().edit().putBoolean("auto_connect", true).putString("raw", stubSub().getJSONArray("nodes").getString(0))
                .putLong("expire_at", System.currentTimeMillis() / 1000 + 10 * DAY).commit();
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        for (String kind : new String[]{"d3", "d1", "expired"}) assertSlot(alarm(ExpiryNotifier.ACTION, kind));
        // Nothing starts at 3 900 ms, and the service starts once 100 ms more bring it to 4 000
        // ms, which pins the delay.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(RaldarexVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(SubscriptionManager.isWanted(app));
    }

    /** A keep-alive tick starts the wanted VPN and re-arms itself; once not wanted, it cancels the chain. */
    @Test
    public void keepAliveStartsWantedVpnElseCancels() throws Exception {
        // A wanted VPN with a saved node is what the tick needs in order to start the service.
        prefs().edit().putBoolean("wanted", true).putString("raw", stubSub().getJSONArray("nodes").getString(0)).commit();
        Intent tick = new Intent("com.raldarex.vpn.KEEP_ALIVE").setPackage(app.getPackageName());
        app.sendBroadcast(tick);
        ShadowLooper.idleMainLooper();
        assertEquals(RaldarexVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(alarm("com.raldarex.vpn.KEEP_ALIVE", null));

        // Once wanted is false, the same tick cancels the keep-alive alarm and starts nothing.
        prefs().edit().putBoolean("wanted", false).commit();
        app.sendBroadcast(tick);
        ShadowLooper.idleMainLooper();
        assertNull(alarm("com.raldarex.vpn.KEEP_ALIVE", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** In Moscow daytime the due reminder is posted with «Продлить»; at night it is armed for the next 08-21 slot. */
    private void assertReminder(String kind, String title) {
        // The branch depends on the real current Moscow hour, so either the posted notification 46
        // or the armed alarm is checked. In the night branch n is not read.
        int hour = ZonedDateTime.now(MSK).getHour();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(46);
        if (hour >= 8 && hour < 21) {
            assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Продлить", n.actions[0].title.toString());
            assertEquals(kind, SubscriptionManager.getExpiryNoticeKind(app));
        } else {
            assertSlot(alarm(ExpiryNotifier.ACTION, kind));
        }
    }

    /** Sync arms the reminder alarms and catches up; the alarm broadcast posts the reminder that is due. */
    @Test
    public void expiryReminderAlarmsAndNotices() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // An expiry 2 days minus 10 minutes away is within 3 days but over 1, so d3 is due now,
        // and the d1 and expired alarms are armed.
        prefs().edit().putString("raw", stubSub().getJSONArray("nodes").getString(0)).putLong("expire_at", now + 2 * DAY - 600).commit();
        ExpiryNotifier.INSTANCE.sync(app);
        assertSlot(alarm(ExpiryNotifier.ACTION, "expired"));
        ScheduledAlarm d1 = alarm(ExpiryNotifier.ACTION, "d1");
        assertSlot(d1);
        assertReminder("d3", "Подписка заканчивается через 2 дня");

        // With expiry moved one hour away, firing the d1 alarm posts the d1 reminder.
        prefs().edit().putLong("expire_at", now + 3600).commit();
        shadowOf(alarms()).fireAlarm(d1);
        ShadowLooper.idleMainLooper();
        assertReminder("d1", "Подписка заканчивается завтра");
    }

    /** Reminder rules: which kind is due (never downgraded within one term) and the daily 08-21 Moscow slot. */
    @Test
    public void reminderKindAndSlotRules() {
        ExpiryNotifier n = ExpiryNotifier.INSTANCE;
        long e = 2_000_000_000L;
        // From 4 days before expiry nothing is due. At 3 days d3 is due, at 1 day d1, and at
        // expiry itself "expired".
        assertNull(n.dueKind(e, e - 4 * DAY, "", 0));
        assertEquals("d3", n.dueKind(e, e - 3 * DAY, "", 0));
        assertEquals("d1", n.dueKind(e, e - DAY, "", 0));
        assertEquals("expired", n.dueKind(e, e, "", 0));
        // d1 was already sent for this same expiry e, so at 2 days out d3 is not sent again.
        assertNull(n.dueKind(e, e - 2 * DAY, "d1", e));
        // The last notice, "expired", was for another term (e minus 30 days), so d3 is due again.
        assertEquals("d3", n.dueKind(e, e - 2 * DAY, "expired", e - 30 * DAY));

        // At 05:00 the slot falls the same day inside the window. At 12:00 the same slot comes
        // back, so delivery is a fixed time of day. At 22:00 the slot is the next day's, exactly
        // 86 400 000 ms later.
        long slot = n.deliveryAtMs(msk(5, 0));
        assertTrue(slot >= msk(8, 0) && slot < msk(21, 0));
        assertEquals(slot, n.deliveryAtMs(msk(12, 0)));
        assertEquals(slot + DAY * 1000, n.deliveryAtMs(msk(22, 0)));
        // The window is [08:00, 21:00): 07:59 and 21:00 fall outside, and 08:00 falls inside.
        assertFalse(n.inDayWindow(msk(7, 59)));
        assertTrue(n.inDayWindow(msk(8, 0)));
        assertFalse(n.inDayWindow(msk(21, 0)));
    }
}
