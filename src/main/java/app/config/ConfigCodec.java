/*
 * Project helpers that VpnWatchdog calls through app.config.ConfigCodec.
 */
package app.config;

import android.content.Context;

import net.Net;

public final class ConfigCodec {
    private ConfigCodec() {
    }

    /** A permanent account error (device limit, disabled, expired) that should stop the VPN, or null. */
    public static String fatalError(Context ctx) {
        return support.ConfigCodec.lastError(ctx);
    }

    /** A short label of the underlying transport, "" when there is none. */
    public static String underlay(Context ctx) {
        return Net.underlayLabel(ctx);
    }
}
