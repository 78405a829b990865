/*
 * Reacts to the boot broadcasts by re-arming expiry reminders and, when auto-connect is on and a
 * config or raw subscription exists, deferring the VPN start. The deferral uses goAsync plus a
 * main-looper postDelayed of 4 s, handing the PendingResult to a DelayedBootTask.
 * runBootTasks/doBootTasks start the VPN through VpnStarter and always finish that PendingResult,
 * which must happen once for every goAsync call.
 */
package com.raldarex.vpn;

import tasks.DelayedBootTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

import util.VpnStarter;

import kotlin.text.StringsKt;

import app.vpn.SubscriptionManager;

public final class BootReceiver extends BroadcastReceiver {

    /** Entry point for the delayed boot task posted from onReceive. */
    public static void runBootTasks(Context context, PendingResult result) {
        doBootTasks(context, result);
    }

    /**
     * finally ensures pr.finish runs even if startVpn throws; an unfinished async broadcast would
     * stay pending.
     */
    private static final void doBootTasks(Context context, PendingResult pr) {
        try {
            Intrinsics.checkNotNull(context);
            VpnStarter.startVpn(context);
        } finally {
            pr.finish();
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null intent or null action becomes "", which matches neither boot action and returns
        // early.
        String actionOf = intent != null ? intent.getAction() : null;
        if (actionOf == null) {
            actionOf = "";
        }
        String action = actionOf;
        if (!action.equals("android.intent.action.BOOT_COMPLETED") && !action.equals("android.intent.action.QUICKBOOT_POWERON")) {
            return;
        }
        // Re-arm expiry reminders after a reboot.
        try {
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            com.raldarex.vpn.ExpiryNotifier.INSTANCE.sync(applicationContext);
        } catch (Throwable ignored) {
        }
        // Without auto-connect the receiver only re-arms reminders and starts nothing.
        if (SubscriptionManager.isAutoConnect(context)) {
            // No JSON config yet, but a raw subscription: load the config from it.
            if (StringsKt.isBlank(SubscriptionManager.getRawJson(context))) {
                if (!StringsKt.isBlank(SubscriptionManager.getRawSubscription(context))) {
                    // Called only for its effect of loading a config from the raw subscription;
                    // the returned value is ignored and the check below re-reads getRawJson.
                    SubscriptionManager.getSubscriptionConfig(context);
                }
            }
            // If both sources are still blank after that attempt there is nothing to connect with,
            // so no async work is started.
            if (StringsKt.isBlank(SubscriptionManager.getRawJson(context))
                    && StringsKt.isBlank(SubscriptionManager.getRawSubscription(context))) {
                return;
            }
            // The application context outlives this receiver call, which the delayed task needs.
            Context appCtx = context.getApplicationContext();
            // goAsync keeps the broadcast alive past onReceive; the PendingResult travels into the
            // posted task, which is responsible for finishing it.
            PendingResult pr = goAsync();
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedBootTask(appCtx, pr, 8), 4000L);
        }
    }
}
