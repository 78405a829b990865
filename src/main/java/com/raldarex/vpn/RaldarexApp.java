/*
 * Application entry point that prepares app state, then starts Xray setup in the background.
 * onCreate first migrates legacy subscription prefs and syncs expiry reminders, each failure
 * swallowed, then hands an AppProvider to a daemon thread so start-up never waits for Xray.
 */
package com.raldarex.vpn;

import kotlin.Unit;

import kotlin.concurrent.ThreadsKt;

import android.app.Application;

import app.vpn.AppProvider;
import app.vpn.SubscriptionManager;
import app.vpn.XrayManager;

public final class RaldarexApp extends Application {

    /** Runs the Xray environment setup; any failure is swallowed. */
    public static Unit runInit(RaldarexApp app) {
        return initXray(app);
    }

    /**
     * Returns Unit.INSTANCE on both paths, so callers cannot tell whether XrayManager.initEnv
     * succeeded.
     */
    private static final Unit initXray(RaldarexApp app) {
        try {
            XrayManager xray = XrayManager.INSTANCE;
            xray.initEnv(app);
            return Unit.INSTANCE;
        } catch (Throwable ignored) {
            return Unit.INSTANCE;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Runs before the expiry sync below, so that sync reads the prefs only after this
            // migration step has run.
            SubscriptionManager.migrateLegacyPrefs(this);
        } catch (Throwable ignored) {
        }
        // Sync expiry reminders; a failure here must not break app start.
        try {
            com.raldarex.vpn.ExpiryNotifier.INSTANCE.sync(this);
        } catch (Throwable ignored) {
        }
        // Xray setup runs on a daemon background thread.
        final AppProvider runnable = new AppProvider(this);
        // The provider is built on this Application instance; the thread owns it from here.
        // As a daemon, this thread does not hold the VM open when the other threads end.
        ThreadsKt.thread(true, true, null, "raldarex-xray-init", -1, runnable);
    }
}
