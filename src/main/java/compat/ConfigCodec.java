/*
 * Project helper that UpdateTask calls through compat.ConfigCodec.
 */
package compat;

import android.content.Context;

import app.vpn.SubscriptionManager;

public final class ConfigCodec {
    private ConfigCodec() {
    }

    /** Pref auto_update, default true: when false a found update is only stored as pending. */
    public static boolean isAutoUpdateAllowed(Context ctx) {
        return SubscriptionManager.prefs(ctx).getBoolean("auto_update", true);
    }
}
