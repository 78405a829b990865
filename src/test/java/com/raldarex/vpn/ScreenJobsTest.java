/*
 * Runs the TV screen's jobs under Robolectric the way Android triggers them: app start, STATE
 * broadcasts, deep links, shared text, picked files, buttons, row taps, switches and the battery
 * dialog. Helpers seed the flat subscription prefs, start a core from N1, and deliver broadcasts
 * and then drain the main looper. Work done off the main thread is awaited by polling for the
 * expected toast. Tests that start a core or the VPN service stop it in a finally block, so later
 * tests start without one.
 */
package com.raldarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.vpn.XrayManager;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.io.FilesKt;
import net.Net;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the TV screen, each started the way Android starts it. */
public class ScreenJobsTest extends AppTestBase {
    /**
     * N1 is a vless link to port 18443 on the loopback address, with the fragment name Local-1.
     * The name is what the screen shows and what the row-tap toast uses.
     */
    static final String N1 = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:18443?type=tcp&security=reality"
            + "&sni=example.org&pbk=Xq3bJz0sTq6f1kYtP8m2c5W9rLhNvA4dE7uGiKoBpQs&sid=ab12&flow=xtls-rprx-vision&fp=chrome#Local-1";
    /**
     * N2 is derived by text replacement: port 18444, sid cd34, name Local-2. This gives a second,
     * distinct server in the same subscription.
     */
    static final String N2 = N1.replace("18443", "18444").replace("ab12", "cd34").replace("Local-1", "Local-2");
    /**
     * The toast expected once a subscription with two servers has been saved.
     */
    static final String SAVED2 = "Сохранено · серверов 2";

    String sub() {
        // The path /sub/abcdefgh12 is the one later matched against the server's request log as
        // "GET /sub/abcdefgh12".
        return "http://localhost:" + server.getPort() + "/sub/abcdefgh12";
    }

    static TvActivity screen(Intent intent) {
        return Robolectric.buildActivity(TvActivity.class, intent).setup().get();
    }

    void waitToast(String text) throws InterruptedException {
        // Imports finish off the main thread, so the toast is polled until the latest one equals
        // text.
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    /** A subscription as older builds stored it (flat prefs). */
    void storedSubscription(long expireAt) {
        // expire_at is in epoch seconds. nodes is a JSON array string holding both links, and raw
        // and domain describe N1 as the current server.
        prefs().edit().putString("sub", sub()).putString("raw", N1).putString("domain", "127.0.0.1:18443")
                .putString("nodes", new JSONArray().put(N1).put(N2).toString()).putLong("expire_at", expireAt).commit();
    }

    /** Stand-in core as setup for jobs started by updateUi (stopped by the caller). */
    static void coreUp() {
        // The listener returns Unit.INSTANCE because the callback is a Kotlin function type.
        // Callers stop the core with XrayManager.stop() in a finally block.
        XrayManager.launch(Net.buildClientConfig(Net.parseVlessUrl(N1), false, false, "proxy-all"), 0, m -> Unit.INSTANCE);
    }

    void state(Intent extras) {
        // setPackage keeps the broadcast inside this app. Idling the main looper runs the screen's
        // receiver before the caller asserts.
        app.sendBroadcast(extras.setAction("com.raldarex.vpn.STATE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView.ViewHolder row(TvActivity a, int i) {
        RecyclerView list = a.binding.serverList;
        // A RecyclerView creates no view holders until it is measured and laid out. Without these
        // calls findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 900, 900);
        return list.findViewHolderForAdapterPosition(i);
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    /** RaldarexApp.onCreate moves the old single subscription into the list, arms reminders, prepares Xray. */
    @Test
    public void appStartMigratesPrefsArmsRemindersAndPreparesXray() throws Exception {
        // Removing "subs" makes the migration start from the flat keys alone.
        prefs().edit().remove("subs").commit();
        // Expiry is set 10 days ahead: 10 × 86400 = 864000 seconds after now.
        storedSubscription(System.currentTimeMillis() / 1000 + 10 * 86400);
        Field prepared = XrayManager.class.getDeclaredField("prepared");
        prepared.setAccessible(true);
        File env = new File(app.getFilesDir(), "xray");
        Thread init;
        // Resetting prepared and deleting the xray directory forces onCreate to prepare again.
        // Holding the monitor keeps the init thread from finishing, so the name lookup below still
        // finds it.
        synchronized (XrayManager.INSTANCE) { // holds prepare() so the thread can be seen
            prepared.setBoolean(null, false);
            FilesKt.deleteRecursively(env);
            ((RaldarexApp) app).onCreate();
            init = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("raldarex-xray-init")).findFirst().get();
        }
        assertTrue(init.isDaemon());
        // Only after the lock is released can preparation run. The directory appearing is the sign
        // it finished.
        waitFor("the Xray environment", env::isDirectory);
        JSONObject entry = new JSONArray(prefs().getString("subs", "")).getJSONObject(0);
        assertEquals(sub(), entry.getString("url"));
        assertEquals(2, entry.getJSONArray("nodes").length());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A non-empty alarm list is the sign that reminders were armed.
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    /** STATE broadcasts to the screen's receiver refresh the button, status, title, expiry and list. */
    @Test
    public void stateBroadcastsRefreshStatus() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 5 × 86400 + 3600 seconds ahead, which is five days and an hour, so the expiry shows "5
        // дн.".
        storedSubscription(now + 5 * 86400 + 3600);
        // Marking the battery prompt as done keeps its dialog from opening while connected.
        prefs().edit().putBoolean("battery_opt_prompted", true).commit();
        TvActivity a = screen(null);
        coreUp();
        try {
            state(new Intent().putExtra("on", true));
            assertEquals("Выключить VPN", text(a.binding.onOffButton));
            assertEquals("Подключено", text(a.binding.connectionStatus));
            assertEquals(a.getColor(R.color.status_on), a.binding.connectionStatus.getCurrentTextColor());
            assertEquals("Local-1 · 127.0.0.1:18443", text(a.binding.titleOrError));
            assertEquals("5 дн.", text(a.binding.expiryText));
            // Row 0 holds N1, which matches raw, so only that row is selected.
            assertTrue(row(a, 0).itemView.isSelected());
            assertFalse(row(a, 1).itemView.isSelected());
        } finally {
            XrayManager.stop();
        }
        // Expiry is moved to an hour ahead before the off broadcast. That broadcast should show
        // the same-day text.
        prefs().edit().putLong("expire_at", now + 3600).commit();
        state(new Intent().putExtra("on", false).putExtra("error", "Узел не отвечает"));
        assertEquals("Узел не отвечает", toast());
        assertEquals("Включить VPN", text(a.binding.onOffButton));
        assertEquals("Отключено", text(a.binding.connectionStatus));
        assertEquals(a.getColor(R.color.status_off), a.binding.connectionStatus.getCurrentTextColor());
        assertEquals("Готово к подключению", text(a.binding.titleOrError));
        assertEquals("сегодня", text(a.binding.expiryText));
        // Three cases: expiry a minute in the past, expiry 0 with the account enabled, and expiry
        // 0 with the account disabled (i < 2 is false only for i = 2).
        long[] expire = {now - 60, 0, 0};
        String[] shown = {"истекла", "бессрочно", "пауза"};
        for (int i = 0; i < 3; i++) {
            prefs().edit().putLong("expire_at", expire[i]).putBoolean("account_enabled", i < 2).commit();
            // A broadcast with only a detail extra is enough to make the screen re-read the prefs.
            state(new Intent().putExtra("detail", "x"));
            assertEquals(shown[i], text(a.binding.expiryText));
        }
    }

    /** VIEW raldarex://import?url=… at launch, then VIEW vless://… to the running screen. */
    @Test
    public void deepLinksImport() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("raldarex://import?url=" + Uri.encode(sub())));
        // Counting requests first lets requestedSince look only at fetches made by this launch.
        int from = server.requests().size();
        ActivityController<TvActivity> c = Robolectric.buildActivity(TvActivity.class, view).setup();
        waitToast(SAVED2);
        assertEquals(sub(), prefs().getString("sub", ""));
        assertTrue(requestedSince(from, "GET /sub/abcdefgh12"));
        // newIntent delivers a second VIEW to the running activity. N2 is a single server, so the
        // toast counts one and raw becomes N2.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(N2)));
        waitToast("Сохранено · серверов 1");
        assertEquals(N2, prefs().getString("raw", ""));
    }

    /** SEND text/plain with a link inside the text. */
    @Test
    public void sharedTextImports() throws Exception {
        // The link sits among other words. The asserts expect only the URL to be copied into the
        // input field.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Ваша подписка: " + sub() + " — удачи");
        TvActivity a = screen(send);
        assertEquals(sub(), text(a.binding.urlInput));
        waitToast(SAVED2);
        assertEquals(sub(), prefs().getString("sub", ""));
    }

    /** Long press on the load button opens the document picker; the picked JSON file is imported. */
    @Test
    public void pickedFileImports() throws Exception {
        File f = new File(app.getCacheDir(), "sub.json");
        // The title is expected in a toast before the import ends, and the subscription link in
        // the saved prefs.
        Files.writeString(f.toPath(), "{\"subscription\":\"" + sub() + "\",\"title\":\"Дача\"}");
        TvActivity a = screen(null);
        assertTrue(a.binding.loadButton.performLongClick());
        // The shadow records the picker request instead of opening it. receiveResult then hands a
        // file Uri back as the picked document.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(ShadowToast.showedToast("Файл: Дача"));
        waitToast(SAVED2);
        assertEquals(sub(), prefs().getString("sub", ""));
    }

    /** Load button (field, then clipboard) and the retry button on the saved link. */
    @Test
    public void loadAndRetrySubscription() throws Exception {
        TvActivity a = screen(null);
        // An http link whose path lacks /sub/ is rejected with the format toast.
        a.binding.urlInput.setText("http://127.0.0.1:1/page");
        a.binding.loadButton.performClick();
        assertEquals("Нужна ссылка http(s)://…/sub/…, vless:// или RALDAREX-…:secret", toast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Once the clipboard holds the subscription link, the next click is expected to load from
        // it.
        cm.setPrimaryClip(ClipData.newPlainText("", sub()));
        a.binding.loadButton.performClick();
        waitToast(SAVED2);
        assertEquals(sub(), prefs().getString("sub", ""));
        assertEquals(2, new JSONArray(prefs().getString("nodes", "")).length());
        assertEquals(2, a.binding.serverList.getAdapter().getItemCount());
        // The server's first subscription is emptied so the retry gets no servers. The finally
        // block restores the nodes for later tests.
        JSONObject s = server.state().getJSONArray("subscriptions").getJSONObject(0);
        JSONArray nodes = s.getJSONArray("nodes");
        s.put("nodes", new JSONArray());
        try {
            // Clearing the field makes the retry fall back to the saved link.
            a.binding.urlInput.setText("");
            a.binding.retryButton.performClick();
            waitToast("В подписке нет серверов");
        } finally {
            s.put("nodes", nodes);
        }
    }

    /** A tap on a row saves that server and restarts the running tunnel on it. */
    @Test
    public void pickServerRestartsTunnel() throws Exception {
        prefs().edit().putBoolean("battery_opt_prompted", true).commit();
        TvActivity a = screen(null);
        a.submit(sub(), false, false);
        waitToast(SAVED2);
        // A real service start brings the core up, so the row tap finds a running tunnel to
        // restart.
        ServiceController<RaldarexVpnService> svc = Robolectric.buildService(RaldarexVpnService.class).create().startCommand(0, 1);
        try {
            waitFor("core", XrayManager::isRunning);
            // Clearing the started services makes the next lookup return only what the tap
            // started.
            shadowOf(app).clearStartedServices();
            row(a, 1).itemView.performClick();
            assertEquals("Ключ: Local-2", toast());
            assertEquals(N2, prefs().getString("raw", ""));
            assertEquals("com.raldarex.vpn.STOP", shadowOf(app).getNextStartedService().getAction());
            // The restart is a STOP followed, once 300 ms of main-looper time has passed, by a
            // start with no action.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Intent start = shadowOf(app).getNextStartedService();
            assertNull(start.getAction());
            assertEquals(RaldarexVpnService.class.getName(), start.getComponent().getClassName());
        } finally {
            // The service is stopped through its own STOP action before destroy, so no core is
            // left running for later tests.
            svc.get().onStartCommand(new Intent().setAction("com.raldarex.vpn.STOP"), 0, 2);
            svc.destroy();
        }
    }

    /** The four switches write their prefs. */
    @Test
    public void switchesStoreSettings() {
        TvActivity a = screen(null);
        // Each click toggles a switch. Each assert uses the opposite of the expected value as its
        // default, so it passes only if a value was written.
        a.binding.autoFailoverSwitch.performClick();
        a.binding.preferFastestSwitch.performClick();
        a.binding.autoRefreshSwitch.performClick();
        a.binding.autoConnectSwitch.performClick();
        assertFalse(prefs().getBoolean("auto_failover", true));
        assertFalse(prefs().getBoolean("prefer_fastest", true));
        assertFalse(prefs().getBoolean("auto_refresh", true));
        assertTrue(prefs().getBoolean("auto_connect", false));
    }

    /** The first updateUi while connected and not exempt asks once about the battery. */
    @Test
    public void connectedScreenAsksForBatteryExemptionOnce() {
        storedSubscription(0);
        // The core starts before the screen exists, so the first updateUi already sees a
        // connection.
        coreUp();
        try {
            TvActivity a = screen(null);
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("Фон и батарея", text(d.findViewById(androidx.appcompat.R.id.alertTitle)));
            // The flag is set when the dialog is shown, which keeps later screens from asking
            // again.
            assertTrue(prefs().getBoolean("battery_opt_prompted", false));
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the button's handler start the settings activity before it is read back.
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(a).getNextStartedActivity();
            assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", settings.getAction());
            assertEquals("package:com.raldarex.vpn", settings.getDataString());
        } finally {
            XrayManager.stop();
        }
    }
}
