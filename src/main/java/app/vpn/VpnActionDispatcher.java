/*
 * A single callback class whose kind picks the action. Kinds 0 to 3 forward the argument to static
 * helpers on the VPN service. Any other kind handles a server picked from the list in the
 * activity. The context must match the kind, an RaldarexVpnService for 0 to 3 and a TvActivity
 * otherwise, or the cast throws.
 */
package app.vpn;

import android.content.ContextWrapper;

import com.raldarex.vpn.RaldarexVpnService;
import com.raldarex.vpn.TvActivity;

import databinding.ActivityBinding;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import net.Net;

public final class VpnActionDispatcher implements Function1 {
    public final int kind;
    public final ContextWrapper context;

    public VpnActionDispatcher(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke(Object arg) {
        ContextWrapper context = this.context;
        switch (kind) {
            case 0:
                return RaldarexVpnService.isNodeUsableForPool((RaldarexVpnService) context, (VlessNode) arg);
            case 1:
                return RaldarexVpnService.forwardSoftRestartDetail((RaldarexVpnService) context, (String) arg);
            case 2:
                return RaldarexVpnService.forwardCoreDetail((RaldarexVpnService) context, (String) arg);
            case 3:
                return RaldarexVpnService.isNodeUsableForSub((RaldarexVpnService) context, (VlessNode) arg);
            default:
                {
                    // A server was picked from the list
                    VlessNode node = (VlessNode) arg;
                    TvActivity activity = (TvActivity) context;
                    // A pick made while the activity is busy changes nothing and still returns
                    // Unit.INSTANCE.
                    if (!activity.connecting) {
                        List savedNodes = SubscriptionManager.getSavedNodes(activity);
                        // When no nodes are saved, the list to store comes from CollectionsKt.listOf(node)
                        // instead.
                        List nodes = savedNodes.isEmpty() ? CollectionsKt.listOf(node) : savedNodes;
                        String url = StringsKt.trim(SubscriptionManager.getSubscriptionUrl(activity)).toString();
                        boolean isHttp = StringsKt.startsWith(url, "http://", true);
                        String host = node.host;
                        // When the stored URL fails both startsWith checks, it is handled as a
                        // single-server setup: the node's config is built from the current mode,
                        // flags and extras and saved with a host:port endpoint, so host
                        // example.org and port 443 give "example.org:443".
                        if (!isHttp && !StringsKt.startsWith(url, "https://", true)) {
                            String config = Net.buildNodeConfig(node, SubscriptionManager.getConfigMode(activity),
                                    SubscriptionManager.getConfigFlags(activity),
                                    SubscriptionManager.getConfigExtras(activity));
                            String endpoint = host + ":" + node.port;
                            SubscriptionManager.saveSingleNode(activity, node.raw, config, endpoint, null);
                            SubscriptionManager.saveNodeList(activity, nodes);
                        } else {
                            // Otherwise the subscription is saved again with the picked node,
                            // reusing the stored expiry and traffic counters; used and total bytes
                            // fall back to 0 when unset.
                            SubscriptionManager.saveSubscriptionWithDefaults(activity, url, nodes, node,
                                    SubscriptionManager.getExpireAt(activity),
                                    SubscriptionManager.prefs(activity).getLong("used_bytes", 0L),
                                    SubscriptionManager.prefs(activity).getLong("total_bytes", 0L), null, 384);
                        }
                        String name = node.name;
                        activity.setStatus("Ключ: " + (StringsKt.isBlank(name) ? host : name));
                        activity.refreshUi();
                        // A running core is disconnected, and ActivityTask kind 3 is posted 300
                        // ms later on the root view, so it runs only after this call and the
                        // disconnect have returned.
                        if (XrayManager.isRunning()) {
                            activity.disconnect();
                            ActivityBinding binding = activity.binding;
                            ActivityTask action = new ActivityTask(activity, 3);
                            binding.root.postDelayed(action, 300L);
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
