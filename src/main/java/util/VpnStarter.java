/*
 * Starts the VPN service from the background (BootReceiver, VpnKeepAliveReceiver and
 * tools.VpnTools) and arms the keep-alive alarm.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.vpn.SubscriptionManager;

import com.raldarex.vpn.RaldarexVpnService;
import com.raldarex.vpn.VpnKeepAliveReceiver;

public final class VpnStarter {
    private static final String ACTION_KEEP_ALIVE = "com.raldarex.vpn.KEEP_ALIVE";
    /** The keep-alive tick; the receiver re-arms it each time. */
    private static final long KEEP_ALIVE_INTERVAL_MS = 15L * 60L * 1000L;
    private static final int KEEP_ALIVE_REQUEST = 4107;

    private VpnStarter() {
    }

    /**
     * Starts the VPN service when a tunnel config exists and VPN consent is already given: sets
     * wanted and calls startForegroundService. False when it cannot start.
     */
    public static boolean startVpn(Context ctx) {
        try {
            String config = SubscriptionManager.getSubscriptionConfig(ctx);
            if (config == null || config.trim().isEmpty()) return false;
            if (VpnService.prepare(ctx) != null) return false;
            SubscriptionManager.setWanted(ctx, true);
            ContextCompat.startForegroundService(ctx, new Intent(ctx, RaldarexVpnService.class));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static PendingIntent keepAliveIntent(Context ctx) {
        Intent intent = new Intent(ACTION_KEEP_ALIVE).setClass(ctx, VpnKeepAliveReceiver.class).setPackage(ctx.getPackageName());
        return PendingIntent.getBroadcast(ctx, KEEP_ALIVE_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms one KEEP_ALIVE broadcast to VpnKeepAliveReceiver in KEEP_ALIVE_INTERVAL_MS (replacing an armed one). */
    public static void scheduleKeepAlive(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL_MS, keepAliveIntent(ctx));
    }

    /** Cancels the keep-alive alarm (same PendingIntent as scheduleKeepAlive). */
    public static void cancelKeepAlive(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = keepAliveIntent(ctx);
        if (am != null) am.cancel(pi);
        pi.cancel();
    }
}
