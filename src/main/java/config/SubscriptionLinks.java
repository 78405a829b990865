/*
 * Subscription helpers for ConfigLoader and ConnectionCheck: the link-kind tests, and a JSON GET
 * with a fixed host check.
 */
package config;

import android.content.Context;

import app.vpn.HostMatchVerifier;
import app.vpn.PhantomUriParser;
import app.vpn.SubscriptionManager;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import net.Net;

import org.json.JSONObject;

public final class SubscriptionLinks {
    private SubscriptionLinks() {
    }

    /** The non-http node links: hy2://, hysteria2://, hysteria:// and raldarex-phantom://. */
    public static boolean isSupportedLink(String s) {
        return Net.isHy2Link(s) || Net.isHysteriaLink(s) || PhantomUriParser.isPhantomUri(s);
    }

    /** The app's deep links: raldarex-one-key://... and raldarex://import?url=... */
    public static boolean isSubscriptionLink(String s) {
        String t = s == null ? "" : s.trim();
        return t.regionMatches(true, 0, "raldarex-one-key://", 0, 19) || t.regionMatches(true, 0, "raldarex://", 0, 11);
    }

    /**
     * A JSON GET on conn (SubscriptionManager.getJsonGet). When hostName is given, an https
     * session is verified against hostName (HostMatchVerifier) and the Host header names it, so
     * endpoint may be a bare address.
     */
    public static JSONObject readResponse(Context ctx, String endpoint, String hostName, HttpURLConnection conn, boolean timeouts) {
        try {
            if (hostName != null && !hostName.trim().isEmpty()) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(new HostMatchVerifier(hostName.trim()));
                }
                conn.setRequestProperty("Host", hostName.trim());
            }
            return SubscriptionManager.getJsonGet(ctx, conn, timeouts);
        } catch (Throwable t) {
            throw Net.sneakyThrow(t);
        }
    }
}
