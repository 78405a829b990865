/*
 * The custom-node test used by NodeRanker and the service's repair check.
 */
package codec;

import app.vpn.VlessNode;

import java.util.Locale;

public final class NodeCodec {
    private NodeCodec() {
    }

    /**
     * A custom (user-added) node: its name carries the marker "custom". Such nodes rank OTHER,
     * keep their raw latency and are left out of failover.
     */
    public static boolean isCustom(VlessNode node) {
        return node != null && node.name != null && node.name.toLowerCase(Locale.ROOT).contains("custom");
    }
}
