/*
 * Ranks failover candidates for the node in use. classify gives each VlessNode a ServerKind based
 * on its name, path, network, security and fingerprint, and on whether its host is a dotted IPv4
 * address. rankCandidates searches in stages and returns the first non-empty group that the
 * isTried callback has not already ruled out: the same host with the next kinds in KIND_ORDER,
 * then CF_EDGE nodes, then one node per other host, then reality nodes, then everything. cacheKey
 * identifies a connection by its lowercased endpoint settings so filterSameKind can drop copies of
 * the current node. sortKey folds latency and kind into a single ordering number.
 */
package app.vpn;

import codec.NodeCodec;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Логика ранжирования кандидатов на фэйловер. */
public abstract class NodeRanker {

    /** Явный порядок перехода на следующий тип. */
    public static final List<ServerKind> KIND_ORDER = CollectionsKt.listOf(new ServerKind[]{ServerKind.RALDAREX_O, ServerKind.RALDAREX_O2, ServerKind.RALDAREX_Q, ServerKind.RALDAREX_P, ServerKind.RALDAREX_F, ServerKind.CDN_DIRECT, ServerKind.RALDAREX_H});

    /** Общий порядок сортировки кандидатов. */
    public static final ServerComparator comparator = new ServerComparator(new ServerComparator(new ServerComparator(new SortComparator(1), 4), 5), 6);

    /**
     * Joins the lowercased host, port, path, fingerprint and mode with '|'. It substitutes "/",
     * "chrome" and "auto" when StringsKt.isBlank rejects the field, so nodes whose raw strings differ but
     * whose endpoints match get the same key. For example, host example.com, port 443 and
     * defaulted path, fp and mode give example.com|443|/|chrome|auto. Name, uuid and security are
     * not part of the key.
     */
    public static String cacheKey(VlessNode n) {
        String path = StringsKt.isBlank(n.path) ? "/" : n.path;
        String lowerPath = path.toLowerCase(Locale.ROOT);
        String fp = StringsKt.isBlank(n.fp) ? "chrome" : n.fp;
        String lowerFp = fp.toLowerCase(Locale.ROOT);
        String mode = StringsKt.isBlank(n.mode) ? "auto" : n.mode;
        String lowerMode = mode.toLowerCase(Locale.ROOT);
        String lowerHost = StringsKt.trim(n.host).toString().toLowerCase(Locale.ROOT);
        return lowerHost + "|" + n.port + "|" + lowerPath + "|" + lowerFp + "|" + lowerMode;
    }

    /**
     * A negative latency maps to Long.MAX_VALUE, so it sorts after every measured node. A custom
     * node keeps its raw latency, while any other node gets ordinal * 10000 + 100000 added. A
     * custom node at 150 (key 150) therefore precedes a non-custom node of ordinal 2 at 150 (key
     * 120150). Among non-custom nodes, a lower ordinal wins unless latencies differ by 10000 or
     * more per ordinal step.
     */
    public static long sortKey(long latency, VlessNode node) {
        return latency < 0 ? Long.MAX_VALUE : NodeCodec.isCustom(node) ? latency : classify(node).ordinal() * 10000L + 100000L + latency;
    }

    /**
     * Returns the next group to try after current fails. isTried receives the current lowercased
     * host and a ServerKind and must return a Boolean, with true meaning that pair was already
     * attempted. A one-element list is returned as is, without any filtering; with two or more
     * entries, current must be non-null.
     */
    public static List rankCandidates(List<VlessNode> list, VlessNode current, Function2 isTried) {
        if (list.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        if (list.size() == 1) {
            return list;
        }
        String host = StringsKt.trim(current.host).toString().toLowerCase(Locale.ROOT);
        ServerKind currentKind = classify(current);
        ArrayList<VlessNode> nodes = new ArrayList<>();
        for (VlessNode node : list) {
            // Drops the current node, matched by raw string, and every custom node, so custom
            // nodes come back from this method only through the one-element shortcut above.
            if (!Objects.equals(node.raw, current.raw) && !NodeCodec.isCustom(node)) {
                nodes.add(node);
            }
        }
        if (nodes.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        List kindPriority = CollectionsKt.plus(KIND_ORDER, CollectionsKt.listOf(new ServerKind[]{ServerKind.CF_EDGE, ServerKind.REALITY, ServerKind.XHTTP_REALITY}));
        int index = KIND_ORDER.indexOf(currentKind);
        // When the current kind is not in KIND_ORDER (CF_EDGE, REALITY, XHTTP_REALITY, OTHER),
        // every listed kind is tried on the same host.
        List nextKinds = index < 0 ? KIND_ORDER : CollectionsKt.drop(KIND_ORDER, index + 1);

        // Сначала — тот же хост со следующими по порядку типами.
        for (Object next : nextKinds) {
            ServerKind kind = (ServerKind) next;
            List sameKind = filterSameKind(nodes, host, current, kind);
            // An empty or already tried kind does not end the search; the loop moves on to the
            // next kind.
            if (!sameKind.isEmpty() && !(Boolean) isTried.invoke(host, kind)) {
                return sameKind;
            }
        }

        // This stage is skipped for a current CF_EDGE node. Otherwise, CF_EDGE nodes whose sni,
        // hostHeader or host StringsKt.equals matches against the current SNI are preferred; the current host
        // header is used instead when the SNI is rejected by StringsKt.isBlank. When nothing matches or no
        // reference name exists, all CF_EDGE nodes are used.
        if (currentKind != ServerKind.CF_EDGE) {
            String sni = StringsKt.trim(current.sni).toString().toLowerCase(Locale.ROOT);
            String hostHeader = StringsKt.trim(current.hostHeader).toString().toLowerCase(Locale.ROOT);
            String str = StringsKt.isBlank(sni) ? hostHeader : sni;
            ArrayList<VlessNode> cfEdge = new ArrayList<>();
            for (VlessNode node : nodes) {
                if (classify(node) == ServerKind.CF_EDGE) {
                    cfEdge.add(node);
                }
            }
            List candidates;
            if (StringsKt.isBlank(str)) {
                candidates = CollectionsKt.sortedWith(cfEdge, comparator);
            } else {
                ArrayList<VlessNode> matching = new ArrayList<>();
                for (VlessNode node : cfEdge) {
                    if (StringsKt.equals(StringsKt.trim(node.sni).toString(), str, true) || StringsKt.equals(StringsKt.trim(node.hostHeader).toString(), str, true) || StringsKt.equals(StringsKt.trim(node.host).toString(), str, true)) {
                        matching.add(node);
                    }
                }
                candidates = CollectionsKt.sortedWith(matching.isEmpty() ? cfEdge : matching, comparator);
            }
            // For reality-type and OTHER nodes, CF_EDGE nodes on the same host replace the list
            // above when any exist, so a same-server switch is offered before CF_EDGE nodes
            // elsewhere.
            if (currentKind == ServerKind.REALITY || currentKind == ServerKind.XHTTP_REALITY || currentKind == ServerKind.OTHER) {
                List sameKind = filterSameKind(nodes, host, current, ServerKind.CF_EDGE);
                if (!sameKind.isEmpty()) {
                    candidates = sameKind;
                }
            }
            // Both the matched list and the same-host override depend on a single isTried check
            // for the current host and CF_EDGE.
            if (!candidates.isEmpty() && !(Boolean) isTried.invoke(host, ServerKind.CF_EDGE)) {
                return candidates;
            }
        }

        // Другие хосты: по одному лучшему узлу с каждого.
        ArrayList<VlessNode> otherHosts = new ArrayList<>();
        for (VlessNode node : nodes) {
            String nodeHost = StringsKt.trim(node.host).toString().toLowerCase(Locale.ROOT);
            if (!nodeHost.equals(host)) {
                otherHosts.add(node);
            }
        }
        List perHost;
        if (otherHosts.isEmpty()) {
            perHost = CollectionsKt.emptyList();
        } else {
            // Groups the remaining nodes by lowercased host in first-seen order. Each group
            // contributes one node chosen with a comparator built on kindPriority, and the chosen
            // nodes are then passed through comparator.
            LinkedHashMap<String, List<VlessNode>> byHost = new LinkedHashMap<>();
            for (VlessNode node : otherHosts) {
                String nodeHost = StringsKt.trim(node.host).toString().toLowerCase(Locale.ROOT);
                List<VlessNode> group = byHost.get(nodeHost);
                if (group == null) {
                    group = new ArrayList<>();
                    byHost.put(nodeHost, group);
                }
                group.add(node);
            }
            Collection<List<VlessNode>> values = byHost.values();
            ArrayList<VlessNode> best = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
            for (List<VlessNode> group : values) {
                ServerComparator byKind = new ServerComparator(new ServerComparator(new ServerComparator(new ServerComparator(kindPriority, 0), 1), 2), 3);
                best.add((VlessNode) CollectionsKt.first(CollectionsKt.sortedWith(group, byKind)));
            }
            perHost = CollectionsKt.sortedWith(best, comparator);
        }
        // perHost is the shared empty list only when no remaining node is on a different host;
        // only then does the search reach the reality and all-node fallbacks.
        if (!perHost.isEmpty()) {
            return perHost;
        }
        // The reality fallback applies only to KIND_ORDER kinds. Otherwise, or when no reality
        // node remains, every filtered node is returned with comparator.
        if (KIND_ORDER.contains(currentKind)) {
            ArrayList<VlessNode> reality = new ArrayList<>();
            for (VlessNode node : nodes) {
                if (classify(node) == ServerKind.REALITY || classify(node) == ServerKind.XHTTP_REALITY) {
                    reality.add(node);
                }
            }
            if (!reality.isEmpty()) {
                return CollectionsKt.sortedWith(reality, comparator);
            }
        }
        return CollectionsKt.sortedWith(nodes, comparator);
    }

    /**
     * Keeps nodes with the given lowercased host and kind whose cacheKey differs from current's,
     * so an entry with current's endpoint settings under another raw string is never offered.
     */
    public static final List filterSameKind(ArrayList<VlessNode> nodes, String host, VlessNode current, ServerKind serverKind) {
        ArrayList<VlessNode> result = new ArrayList<>();
        for (VlessNode node : nodes) {
            if (StringsKt.trim(node.host).toString().toLowerCase(Locale.ROOT).equals(host) && classify(node) == serverKind && !Objects.equals(cacheKey(current), cacheKey(node))) {
                result.add(node);
            }
        }
        return CollectionsKt.sortedWith(result, comparator);
    }

    /**
     * Custom nodes are always OTHER. Missing network and security default to tcp and reality, so a
     * node with neither set and no recognised name is REALITY. name, path and fp get no default
     * and must be non-null, or toLowerCase throws NullPointerException.
     */
    public static ServerKind classify(VlessNode vlessNode) {
        if (NodeCodec.isCustom(vlessNode)) {
            return ServerKind.OTHER;
        }
        Locale locale = Locale.ROOT;
        String network = (StringsKt.isBlank(vlessNode.network) ? "tcp" : vlessNode.network).toLowerCase(locale);
        String security = (StringsKt.isBlank(vlessNode.security) ? "reality" : vlessNode.security).toLowerCase(locale);
        String name = vlessNode.name.toLowerCase(locale);
        String host = StringsKt.trim(vlessNode.host).toString().toLowerCase(locale);
        // Хост — IPv4-адрес: четыре части, каждая число 0..255.
        List<String> parts = StringsKt.split(host, new char[]{'.'}, false, 0);
        boolean isIp = true;
        if (parts.size() != 4) {
            isIp = false;
        } else if (!parts.isEmpty()) {
            Iterator<String> it = parts.iterator();
            while (it.hasNext()) {
                Number intOrNull = StringsKt.toIntOrNull(it.next());
                if (intOrNull == null) {
                    isIp = false;
                    break;
                }
                int value = intOrNull.intValue();
                if (value < 0 || value >= 256) {
                    isIp = false;
                    break;
                }
            }
        }
        String path = vlessNode.path.toLowerCase(locale);
        String fp = vlessNode.fp.toLowerCase(locale);
        // The cdn-direct name tests run before any transport test, so they decide the kind
        // whatever the network and security are.
        if (StringsKt.contains(name, "cdn-direct", false) || StringsKt.contains(name, "cdn2-direct", false)) {
            return ServerKind.CDN_DIRECT;
        }
        // Within xhttp over TLS, the path is consulted too, and an IPv4 host alone can pick the
        // kind. Port 2096 gives RALDAREX_O2, fp tested against firefox gives RALDAREX_F, and any other
        // IP gives RALDAREX_O. A hostname with no matching name or path is CF_EDGE.
        if (network.equals("xhttp") && security.equals("tls")) {
            if (StringsKt.contains(name, "raldarex-h", false) || StringsKt.contains(name, "raldarex_h", false) || StringsKt.contains(path, "/raldarex-h", false)) {
                return ServerKind.RALDAREX_H;
            }
            if (StringsKt.contains(name, "raldarex-p", false) || StringsKt.contains(name, "raldarex_p", false) || StringsKt.contains(path, "/raldarex-p", false)) {
                return ServerKind.RALDAREX_P;
            }
            if (StringsKt.contains(name, "raldarex-q", false) || StringsKt.contains(name, "raldarex_q", false) || StringsKt.contains(path, "/raldarex-q", false)) {
                return ServerKind.RALDAREX_Q;
            }
            if (StringsKt.contains(name, "raldarex-o2", false) || StringsKt.contains(name, "raldarex_o2", false) || (vlessNode.port == 2096 && isIp)) {
                return ServerKind.RALDAREX_O2;
            }
            if (StringsKt.contains(name, "raldarex-f", false) || StringsKt.contains(name, "raldarex_f", false) || (isIp && StringsKt.contains(fp, "firefox", false))) {
                return ServerKind.RALDAREX_F;
            }
            return (StringsKt.contains(name, "raldarex-o", false) || StringsKt.contains(name, "raldarex_o", false) || isIp) ? ServerKind.RALDAREX_O : ServerKind.CF_EDGE;
        }
        // Outside xhttp over TLS, only the name selects an raldarex kind, and the tests run in a
        // different order from the branch above.
        if (StringsKt.contains(name, "raldarex-o2", false) || StringsKt.contains(name, "raldarex_o2", false)) {
            return ServerKind.RALDAREX_O2;
        }
        if (StringsKt.contains(name, "raldarex-q", false) || StringsKt.contains(name, "raldarex_q", false)) {
            return ServerKind.RALDAREX_Q;
        }
        if (StringsKt.contains(name, "raldarex-p", false) || StringsKt.contains(name, "raldarex_p", false)) {
            return ServerKind.RALDAREX_P;
        }
        if (StringsKt.contains(name, "raldarex-h", false) || StringsKt.contains(name, "raldarex_h", false)) {
            return ServerKind.RALDAREX_H;
        }
        if (StringsKt.contains(name, "raldarex-f", false) || StringsKt.contains(name, "raldarex_f", false)) {
            return ServerKind.RALDAREX_F;
        }
        // A name tested positive for cdn gives CF_EDGE on a hostname and CDN_DIRECT on an IPv4
        // host. Otherwise, xhttp with reality is XHTTP_REALITY, tcp with reality is REALITY, and
        // anything else is OTHER.
        return (StringsKt.contains(name, "raldarex-o", false) || StringsKt.contains(name, "raldarex_o", false)) ? ServerKind.RALDAREX_O : StringsKt.contains(name, "cdn", false) && !isIp ? ServerKind.CF_EDGE : StringsKt.contains(name, "cdn", false) ? ServerKind.CDN_DIRECT : network.equals("xhttp") && security.equals("reality") ? ServerKind.XHTTP_REALITY : network.equals("tcp") && security.equals("reality") ? ServerKind.REALITY : ServerKind.OTHER;
    }

    // ---- names RaldarexVpnService uses (import app.vpn.NodeRanker as NodePicker) ----

    /** NodePicker.order: the general candidate order, typed for Kotlin's sortedWith. */
    @SuppressWarnings("unchecked")
    public static final java.util.Comparator<VlessNode> order = comparator;

    /** NodePicker.keyOf: the route key rememberRoute stores per host. */
    public static ServerKind keyOf(VlessNode node) {
        return classify(node);
    }

    /** NodePicker.rotateFrom: the nodes after anchor, round to the one before it, blocked ones left out. */
    public static List<VlessNode> rotateFrom(List<VlessNode> nodes, VlessNode anchor, kotlin.jvm.functions.Function1<VlessNode, Boolean> isBlocked) {
        int at = -1;
        for (int i = 0; i < nodes.size() && at < 0; i++) if (nodes.get(i).raw.equals(anchor.raw)) at = i;
        List<VlessNode> out = new ArrayList<>();
        for (int k = 1; k <= nodes.size(); k++) {
            VlessNode n = nodes.get((at + k) % nodes.size());
            if (!n.raw.equals(anchor.raw) && !isBlocked.invoke(n)) out.add(n);
        }
        return out;
    }
}
