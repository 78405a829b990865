/*
 * Keep-alive tick that holds the VPN up while it is wanted. Each KEEP_ALIVE broadcast checks
 * SubscriptionManager.isWanted; if it is off, the chain ends by cancelling. Otherwise it loads the
 * subscription config, starts the VPN or restarts only its service depending on whether Xray is
 * running, and schedules the next tick, so the chain repeats until isWanted turns false.
 */
package com.raldarex.vpn;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import util.VpnStarter;

import kotlin.text.StringsKt;

import app.vpn.SubscriptionManager;
import app.vpn.XrayManager;

/**
 * Keep-alive tick: while the VPN is wanted, starts it or (re)starts its service
 * and re-arms the next tick; otherwise cancels the keep-alive.
 */
public final class VpnKeepAliveReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Any other action or a null intent is ignored, so stray broadcasts neither start nor
        // reschedule anything.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.raldarex.vpn.KEEP_ALIVE")) {
            return;
        }
        Context app = context.getApplicationContext();
        Intrinsics.checkNotNull(app);
        if (!SubscriptionManager.isWanted(app)) {
            // This is the only path that stops the chain; no next tick is scheduled.
            VpnStarter.cancelKeepAlive(app);
            return;
        }
        String config = SubscriptionManager.getSubscriptionConfig(app);
        if (StringsKt.isBlank(config)) {
            // Config not loadable right now → retry on the next tick.
            VpnStarter.scheduleKeepAlive(app);
            return;
        }
        if (!XrayManager.isRunning()) {
            VpnStarter.startVpn(app);
        } else {
            // Xray already running: only (re)start the service.
            Intent si = new Intent(app, RaldarexVpnService.class);
            try {
                // From API 26 a background start needs the foreground-service path, otherwise
                // startService may be refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(app, si);
                } else {
                    app.startService(si);
                }
            } catch (Throwable ignored) {
                // The next tick tries again.
            }
        }
        // Re-arm the next tick.
        VpnStarter.scheduleKeepAlive(app);
    }
}
