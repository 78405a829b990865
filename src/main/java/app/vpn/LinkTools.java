/*
 * Link and subscription helpers for the Kotlin screen and service classes in app.vpn.
 */
package app.vpn;

import android.content.Context;

import net.Net;

public final class LinkTools {
    private LinkTools() {
    }

    /** The subscription of one server: {server}/sub/{code}, or server itself when code is blank. */
    public static SubscriptionBundle fetchSubscription(Context ctx, String server, String code) {
        String base = server == null ? "" : server.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String c = code == null ? "" : code.trim();
        return Net.fetchSubscription(ctx, c.isEmpty() ? base : base + "/sub/" + c);
    }

    /** True when the selected raw changed: newRaw is non-blank and differs from oldRaw after trimming. */
    public static boolean applyRaw(String oldRaw, String newRaw) {
        String n = newRaw == null ? "" : newRaw.trim();
        String o = oldRaw == null ? "" : oldRaw.trim();
        return !n.isEmpty() && !n.equals(o);
    }
}
