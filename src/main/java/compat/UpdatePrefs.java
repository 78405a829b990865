/*
 * The update setting that UpdateTask reads.
 */
package compat;

import android.content.Context;

import app.vpn.SubscriptionManager;

public final class UpdatePrefs {
    private UpdatePrefs() {
    }

    /** Pref auto_update, default true: when false a found update is only stored as pending. */
    public static boolean isAutoUpdateAllowed(Context ctx) {
        return SubscriptionManager.prefs(ctx).getBoolean("auto_update", true);
    }
}
