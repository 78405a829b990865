package com.raldarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import app.vpn.SubscriptionBundle;
import app.vpn.SubscriptionManager;
import app.vpn.UnderlayNetworkCallback;
import app.vpn.VlessNode;
import app.vpn.XrayManager;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import net.Net;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

public class ServiceJobsTest extends AppTestBase {
    private ServiceController<RaldarexVpnService> svc;

    @After
    public void stopCore() throws InterruptedException {
        if (svc != null) svc.get().stopVpn();
        awaitWorkers();
        XrayManager.stop();
    }

    /** The service's worker threads may still be finishing a start, a switch or a recovery. */
    private static void awaitWorkers() throws InterruptedException {
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("raldarex-") || t.getName().equals("acme-face-probe")); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * A second soft failure on the pool takes the recovery's pool branch, which first refreshes the
     * subscription; the stand-in's handlers run under its lock, so holding it keeps that refresh waiting
     * while the user acts; the recovery then goes on.
     */
    private void duringRecoveryRefresh(RaldarexVpnService s, Runnable userAction) throws Exception {
        s.beginRecover("Тест", true, false);
        waitFor("the cheap first try", () -> !s.recovering);
        synchronized (server) {
            int before = server.requests().size();
            s.beginRecover("Тест", true, false);
            for (int i = 0; i < 400 && !requestedSince(before, "GET /sub/abcdefgh12"); i++) {
                Thread.sleep(25);
            }
            assertNotNull(state("detail", "Тест · ищу быстрый сервер…"));
            userAction.run();
        }
        awaitWorkers();
    }

    /** Loads the stand-in subscription the way the screen's link import does (OneKeyActivator). */
    private void loadSubscription() {
        String url = server.origin() + "/sub/abcdefgh12";
        SubscriptionBundle b = Net.fetchSubscription(app, url);
        SubscriptionManager.saveSubscription(app, url, b.nodes, Net.pickNode(b.nodes, ""), b.expireAt, b.usedBytes,
                b.totalBytes, b.profileTitle, b.cabinetUrl);
        b.syncExpiry(app);
    }

    private JSONObject stubSubscription() throws Exception {
        return server.state().getJSONArray("subscriptions").getJSONObject(0);
    }

    private Intent service(String action) {
        return new Intent(app, RaldarexVpnService.class).setAction(action);
    }

    private RaldarexVpnService startService() throws InterruptedException {
        svc = Robolectric.buildService(RaldarexVpnService.class, service(null)).create().startCommand(0, 1);
        RaldarexVpnService s = svc.get();
        waitFor("STATE on=true and the start's end", () -> state("on", true) != null && !s.getStarting());
        return s;
    }

    /** The latest STATE broadcast carrying extra key (with value, when not null). */
    private Intent state(String key, Object value) {
        List<Intent> all = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        for (int i = all.size() - 1; i >= 0; i--) {
            Intent it = all.get(i);
            if (RaldarexVpnService.ACTION_STATE.equals(it.getAction()) && it.hasExtra(key)
                    && (value == null || value.equals(it.getExtras().get(key)))) return it;
        }
        return null;
    }

    /** Opens a connection through the core's SOCKS port; the core relays it to the node in its JSON. */
    private static void connectThroughCore() throws Exception {
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10808)))) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 3000);
        }
    }

    private boolean keepAliveArmed() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> "com.raldarex.vpn.KEEP_ALIVE".equals(shadowOf(a.operation).getSavedIntent().getAction()));
    }

    /** A start with a saved tunnel builds the TUN, launches the core on it, goes foreground, says on, arms its watchers. */
    @Test
    public void startLaunchesCoreOnTun() throws Exception {
        loadSubscription();
        int before = server.nodeConnections(18443);
        RaldarexVpnService s = startService();
        assertNotNull(s.tun);
        assertTrue(XrayManager.isRunning());
        connectThroughCore();
        waitFor("node 18443 reached through the core", () -> server.nodeConnections(18443) > before);
        waitFor("the traffic line in the notification", () -> shadowOf(s).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("↑"));
        assertEquals("RALDAREX-VPN", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
        assertTrue(SubscriptionManager.isWanted(app));
        waitFor("traffic watch tick", () -> state("traffic_only", true) != null);
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().stream()
                .anyMatch(c -> c instanceof UnderlayNetworkCallback));
        assertTrue(keepAliveArmed());
    }

    /** The on/off button is refused on an account error, else starts the service (checked after 8 s), then sends STOP. */
    @Test
    public void onOffButtonStartsAndStopsService() throws Exception {
        stubSubscription().put("paused", true);
        try {
            loadSubscription();
        } finally {
            stubSubscription().put("paused", false);
        }
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        a.binding.onOffButton.performClick();
        assertEquals("Доступ приостановлен", toast());
        assertNull(shadowOf(app).getNextStartedService());

        loadSubscription();
        a.binding.onOffButton.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RaldarexVpnService.class.getName(), start.getComponent().getClassName());
        svc = Robolectric.buildService(RaldarexVpnService.class, start).create().startCommand(0, 1);
        waitFor("the 8 s check", () -> !a.connecting && XrayManager.isRunning());
        assertEquals("Выключить VPN", a.binding.onOffButton.getText().toString());
        a.binding.onOffButton.performClick();
        assertEquals(RaldarexVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    /** STOP stops the core, closes the TUN, cancels the keep-alive alarm and says off. */
    @Test
    public void stopActionTearsDown() throws Exception {
        loadSubscription();
        RaldarexVpnService s = startService();
        ParcelFileDescriptor tun = s.tun;
        svc.withIntent(service(RaldarexVpnService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(XrayManager.isRunning());
        assertNull(s.tun);
        assertFalse(tun.getFileDescriptor().valid());
        assertFalse(keepAliveArmed());
        assertNotNull(state("on", false));
        assertFalse(SubscriptionManager.isWanted(app));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** A disconnect while a recovery refreshes the subscription: the recovery gives up, no tunnel comes back. */
    @Test
    public void stopDuringRecoveryStaysDown() throws Exception {
        loadSubscription();
        RaldarexVpnService s = startService();
        duringRecoveryRefresh(s, () -> svc.withIntent(service(RaldarexVpnService.ACTION_STOP)).startCommand(0, 2));
        assertFalse(XrayManager.isRunning());
        assertNull(s.tun);
    }

    /** The user picks another server while a recovery runs: the switch waits for it, and the pick stays. */
    @Test
    public void userSwitchDuringRecoveryWins() throws Exception {
        loadSubscription();
        RaldarexVpnService s = startService();
        String url = SubscriptionManager.getSubscriptionUrl(app);
        List<VlessNode> nodes = SubscriptionManager.getSavedNodes(app);
        duringRecoveryRefresh(s, () -> {
            // as the screen saves a pick, then the start that reaches the running service
            SubscriptionManager.saveSubscriptionWithDefaults(app, url, nodes, nodes.get(1), SubscriptionManager.getExpireAt(app),
                    prefs().getLong("used_bytes", 0L), prefs().getLong("total_bytes", 0L), null, 384);
            svc.withIntent(service(null)).startCommand(0, 3);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the refresh is slow
        });
        assertTrue(state("on", true).getStringExtra("raw").endsWith("#Local-2"));
        assertTrue(SubscriptionManager.getRawSubscription(app).endsWith("#Local-2"));
        assertTrue(XrayManager.isRunning());
    }

    /** RECOVER runs beginRecover: the core is restarted on the TUN and the service says on again. */
    @Test
    public void recoverActionReconnects() throws Exception {
        loadSubscription();
        startService();
        Object core = XrayManager.getController();
        int ons = count("on", true);
        svc.withIntent(service(RaldarexVpnService.ACTION_RECOVER)).startCommand(0, 2);
        waitFor("recovery", () -> count("on", true) > ons);
        waitFor("the recovery's detail", () -> state("detail", "Восстанавливаю соединение · переподключаюсь…") != null);
        waitFor("a new core running", () -> XrayManager.getController() != core && XrayManager.isRunning());
    }

    /** The node in use stops answering; the face probe gives up and the latency failover moves to a live node. */
    @Test
    public void deadNodeFailsOverToLiveNode() throws Exception {
        JSONObject sub = stubSubscription();
        JSONArray live = sub.getJSONArray("nodes");
        sub.put("nodes", new JSONArray().put(live.getString(0).replace(":18443?", ":18445?").replace("#Local-1", "#Dead"))
                .put(live.get(0)).put(live.get(1)));
        try {
            loadSubscription();
            startService();
            assertTrue(SubscriptionManager.getRawSubscription(app).endsWith("#Dead"));
            waitFor("the face probe gives up", () -> state("detail", "Канал не отвечает · переподключаюсь…") != null);
            waitFor("the pool branch", () -> state("detail", "Канал не отвечает · ищу быстрый сервер…") != null);
            waitFor("on again on a live node", () -> !state("on", true).getStringExtra("raw").endsWith("#Dead"));
        } finally {
            sub.put("nodes", live);
        }
        int port = Integer.parseInt(state("on", true).getStringExtra("raw").replaceAll(".*:(\\d+)\\?.*", "$1"));
        int before = server.nodeConnections(port);
        connectThroughCore();
        waitFor("the picked node reached through the core", () -> server.nodeConnections(port) > before);
    }

    /** Removed from recents or destroyed while wanted, the service asks to be started again and keeps the tunnel. */
    @Test
    public void removalRestartsService() throws Exception {
        loadSubscription();
        RaldarexVpnService s = startService();
        shadowOf(app).clearStartedServices();
        s.onTaskRemoved(null);
        assertEquals(RaldarexVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        svc.destroy();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(RaldarexVpnService.class.getName(), again.getComponent().getClassName());
        assertTrue(XrayManager.isRunning());
        int ons = count("on", true);
        svc = Robolectric.buildService(RaldarexVpnService.class, again).create().startCommand(0, 1);
        waitFor("the new instance takes over", () -> count("on", true) > ons && svc.get().tun != null);
    }

    /** Consent revoked: not wanted any more, stopped, and not restarted on destroy. */
    @Test
    public void revokeStops() throws Exception {
        loadSubscription();
        RaldarexVpnService s = startService();
        shadowOf(app).clearStartedServices();
        s.onRevoke();
        assertFalse(SubscriptionManager.isWanted(app));
        assertFalse(XrayManager.isRunning());
        assertNotNull(state("on", false));
        svc.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    private int count(String key, Object value) {
        int n = 0;
        for (Intent it : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (RaldarexVpnService.ACTION_STATE.equals(it.getAction()) && value.equals(it.getExtras().get(key))) n++;
        return n;
    }
}
