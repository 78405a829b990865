/*
 * Node links for the app.vpn classes: connection opening, the node parser, and the custom-node
 * test used by NodeRanker.
 */
package codec;

import android.net.Network;

import app.vpn.VlessNode;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.Net;

public final class NodeCodec {
    private NodeCodec() {
    }

    public static HttpURLConnection openConnection(String url, Network network) {
        return Net.openConnection(url, network);
    }

    /** The node parser (vless://, hy2://, hysteria2://); throws on bad input. */
    public static VlessNode parseNode(String raw) {
        return Net.parseVlessUrl(raw);
    }

    /**
     * A custom (user-added) node: its name carries the marker "custom". Such nodes rank OTHER,
     * keep their raw latency and are left out of failover.
     */
    public static boolean isCustom(VlessNode node) {
        return node != null && node.name != null && node.name.toLowerCase(Locale.ROOT).contains("custom");
    }
}
