/*
 * The account and network checks that VpnWatchdog reads.
 */
package app.config;

import android.content.Context;

import net.Net;

public final class WatchdogChecks {
    private WatchdogChecks() {
    }

    /** A permanent account error (device limit, disabled, expired) that should stop the VPN, or null. */
    public static String fatalError(Context ctx) {
        return support.TvActivityHelpers.lastError(ctx);
    }

    /** A short label of the underlying transport, "" when there is none. */
    public static String underlay(Context ctx) {
        return Net.underlayLabel(ctx);
    }
}
