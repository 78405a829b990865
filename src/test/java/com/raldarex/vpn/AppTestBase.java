package com.raldarex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import org.robolectric.RuntimeEnvironment;
import app.vpn.DeviceSecurePrefs;
import app.vpn.SubscriptionManager;
import app.vpn.XrayManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import stub.StubServer;

/** Starts the stand-in servers once, points the app's origin setting at them and clears the app's process state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) server = StubServer.start(new File("stubs/data.json"), 0);
        XrayManager.stop();
        DeviceSecurePrefs.cachedPrefs = null;
        DeviceSecurePrefs.prefs = null;
        DeviceSecurePrefs.cached = null;
        DeviceSecurePrefs.securePrefs = null;
        // a node picked in an earlier test (on its own clock) must not count as picked moments ago
        SubscriptionManager.lastPickAt = SubscriptionManager.lastPickRawAt = 0L;
        SubscriptionManager.lastNodeSwitchMillis = SubscriptionManager.lastNodeRawMillis = 0L;
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        prefs().edit().putString("origin_override", server.origin()).commit();
    }

    protected SharedPreferences prefs() {
        return SubscriptionManager.prefs(app);
    }

    /** Runs the main looper (and its clock) until cond holds, while worker threads go on. */
    protected void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the stand-in has seen a request with this prefix since it had seen from requests (a test's baseline). */
    protected boolean requestedSince(int from, String prefix) {
        java.util.List<String> all = server.requests();
        return all.subList(from, all.size()).stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** The host's TUN: Robolectric gives no interface, so establish() hands the service one end of a pipe. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        /** Robolectric has no IPackageManager behind the real one (the service calls it off the main thread). */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    /** The host's per-network connections: Robolectric's Network lacks libcore's resolver, so a bound URL opens directly. */
    @Implements(android.net.Network.class)
    public static class ShadowBoundNetwork extends org.robolectric.shadows.ShadowNetwork {
        @Implementation
        protected java.net.URLConnection openConnection(java.net.URL url) throws IOException {
            return url.openConnection();
        }
    }
}
