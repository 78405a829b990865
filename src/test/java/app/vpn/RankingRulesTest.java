/*
 * Checks the rules failover depends on: NodeRanker's kind classification and candidate stages, the
 * comparators that order nodes and latency pairs, and VpnTools.decideUnderlay. Nodes are built
 * from vless links through Net.parseVlessUrl, so a kind follows from port, transport, fingerprint,
 * path, host form and name together. Which kinds were already tried is passed as a lambda over
 * host and kind rather than as shared state.
 */
package app.vpn;

import static app.vpn.NodeRanker.classify;
import static app.vpn.ServerKind.*;
import static org.junit.Assert.assertEquals;

import com.raldarex.vpn.AppTestBase;
import com.raldarex.vpn.RaldarexVpnService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import kotlin.Pair;
import net.Net;
import org.junit.Test;
import org.robolectric.Robolectric;
import tools.VpnTools;

/** Rules the failover rests on: node kinds, candidate ranking and orders, and the network-change decision. */
public class RankingRulesTest extends AppTestBase {
    /**
     * Builds a node with id u1, pasting the query and the name into the link unencoded.
     */
    private static VlessNode n(String hostPort, String query, String name) {
        return Net.parseVlessUrl("vless://u1@" + hostPort + "?" + query + "#" + name);
    }

    /**
     * XHTTP over TLS is the base transport for the RALDAREX_* and CDN cases below.
     */
    private static final String XT = "type=xhttp&security=tls";

    @Test
    public void classifyByNameTransportAndHost() {
        // On the same IPv4 host, port 443, port 2096 and fp=firefox separate O, O2 and F.
        assertEquals(RALDAREX_O, classify(n("1.2.3.4:443", XT, "a")));
        assertEquals(RALDAREX_O2, classify(n("1.2.3.4:2096", XT, "a")));
        assertEquals(RALDAREX_F, classify(n("1.2.3.4:443", XT + "&fp=firefox", "a")));
        assertEquals(CF_EDGE, classify(n("1.2.3.256:443", XT, "a")));
        assertEquals(RALDAREX_H, classify(n("edge.test:443", XT + "&path=/raldarex-h", "a")));
        assertEquals(CDN_DIRECT, classify(n("edge.test:443", XT, "cdn-direct 1")));
        assertEquals(RALDAREX_Q, classify(n("h.test:443", "type=tcp&security=reality", "RALDAREX-Q")));
        // A name containing "cdn" gives CF_EDGE on a host name but CDN_DIRECT on an IP address.
        assertEquals(CF_EDGE, classify(n("h.test:443", "type=ws&security=tls", "my cdn")));
        assertEquals(CDN_DIRECT, classify(n("1.2.3.4:443", "type=ws&security=tls", "my cdn")));
        assertEquals(XHTTP_REALITY, classify(n("h.test:443", "type=xhttp&security=reality", "a")));
        // A link carrying only sni, with no type or security, is classed REALITY.
        assertEquals(REALITY, classify(n("h.test:443", "sni=h.test", "a")));
        assertEquals(OTHER, classify(n("h.test:443", "type=ws&security=tls", "a")));
        // The name "my custom" gives OTHER even on O's host and port.
        assertEquals(OTHER, classify(n("1.2.3.4:443", XT, "my custom")));
    }

    @Test
    public void rankCandidatesStages() {
        // current and copy share host, port and path. copy never appears in any result below,
        // whatever its name says.
        VlessNode current = n("1.2.3.4:443", XT + "&path=/x", "o");
        VlessNode copy = n("1.2.3.4:443", XT + "&path=/x", "raldarex-o2 copy");
        VlessNode o2 = n("1.2.3.4:2096", XT, "o2");
        VlessNode f = n("1.2.3.4:443", XT + "&fp=firefox", "f");
        VlessNode edge = n("edge.test:443", XT, "edge");
        VlessNode other = n("5.6.7.8:443", XT, "other");
        VlessNode custom = n("9.9.9.9:443", XT, "custom");
        List<VlessNode> all = Arrays.asList(current, copy, o2, f, edge, other, custom);
        assertEquals(List.of(o2), rank(all, current));
        assertEquals(List.of(f), rank(all, current, RALDAREX_O2));
        assertEquals(List.of(edge), rank(all, current, RALDAREX_O2, RALDAREX_F));
        assertEquals(List.of(other, edge), rank(all, current, RALDAREX_O2, RALDAREX_F, CF_EDGE));
        assertEquals(List.of(custom), rank(List.of(custom), current));
    }

    private static List<?> rank(List<VlessNode> list, VlessNode current, ServerKind... tried) {
        Set<ServerKind> t = Set.of(tried);
        return NodeRanker.rankCandidates(list, current, (host, kind) -> "1.2.3.4".equals(host) && t.contains(kind));
    }

    @Test
    public void orders() {
        VlessNode r443b = n("h.test:443", "type=tcp&security=reality", "b");
        VlessNode r443a = n("h.test:443", "type=tcp&security=reality", "a");
        VlessNode r8443 = n("h.test:8443", "type=tcp&security=reality", "a");
        VlessNode o = n("h.test:9000", "type=tcp&security=reality", "raldarex-o");
        VlessNode ws = n("h.test:443", "type=ws&security=tls", "a");
        // The named o comes first despite its port 9000. Reality nodes on 443 follow, with a
        // before b, then port 8443, and ws last.
        assertEquals(List.of(o, r443a, r443b, r8443, ws), sorted(NodeRanker.comparator, ws, r8443, r443b, r443a, o));
        VlessNode edge = n("edge.test:443", XT, "e");
        ArrayList<ServerKind> pref = new ArrayList<>(List.of(REALITY, CF_EDGE));
        // With the preference list [REALITY, CF_EDGE], those kinds come first in list order, and
        // the rest keep the default order of o before ws.
        assertEquals(List.of(r443a, edge, o, ws), sorted(new ServerComparator(pref, 0), ws, o, edge, r443a));

        // latency keys: unmeasured last, custom nodes by raw latency, then kind before latency
        VlessNode custom = n("h.test:443", XT, "custom");
        List<Pair<VlessNode, Long>> pairs = new ArrayList<>(List.of(new Pair<>(o, -1L), new Pair<>(r443a, 10L),
                new Pair<>(o, 5000L), new Pair<>(custom, 150L)));
        // In the result, o at 5000 ms sorts ahead of r443a at 10 ms, so kind outweighs a 500-fold
        // latency gap, while custom at 150 ms leads and o at -1 ends the list.
        pairs.sort(new SortComparator(2));
        assertEquals(List.of(new Pair<>(custom, 150L), new Pair<>(o, 5000L), new Pair<>(r443a, 10L), new Pair<>(o, -1L)), pairs);

        // mode 7: higher score (lower latency) first
        RaldarexVpnService service = Robolectric.buildService(RaldarexVpnService.class).get();
        List<Pair<VlessNode, Long>> scored = new ArrayList<>(List.of(new Pair<>(r443a, 400L), new Pair<>(r8443, 60L)));
        // r8443 at 60 ms comes before r443a at 400 ms, although r443a ranks ahead of it in the
        // kind order.
        scored.sort(new ServerComparator(service, 7));
        assertEquals(List.of(r8443, r443a), scored.stream().map(Pair::getFirst).toList());
    }

    @SafeVarargs
    private static <T> List<T> sorted(java.util.Comparator c, T... items) {
        List<T> l = new ArrayList<>(Arrays.asList(items));
        l.sort(c);
        return l;
    }

    @Test
    public void underlayDecision() {
        // Traced cases: a previous value of -1 gives "seed" with the third field true, an equal id
        // gives "same", and unvalidated gives "not_validated". With the fourth argument at 100
        // 000, a fifth of 98 000 is refused as "debounce" while 97 000 passes. Moving the sixth
        // from 96 000 to 95 000 turns "recover_gap" into "changed", with flip true and the new id
        // 2.
        assertEquals(new FlipGate(false, 1, true, "seed"), VpnTools.decideUnderlay(1, false, -1, 100_000, 0, 0));
        assertEquals(new FlipGate(false, 1, false, "same"), VpnTools.decideUnderlay(1, true, 1, 100_000, 0, 0));
        assertEquals(new FlipGate(false, 1, false, "not_validated"), VpnTools.decideUnderlay(2, false, 1, 100_000, 0, 0));
        assertEquals(new FlipGate(false, 1, false, "debounce"), VpnTools.decideUnderlay(2, true, 1, 100_000, 98_000, 0));
        assertEquals(new FlipGate(false, 1, false, "recover_gap"), VpnTools.decideUnderlay(2, true, 1, 100_000, 97_000, 96_000));
        assertEquals(new FlipGate(true, 2, false, "changed"), VpnTools.decideUnderlay(2, true, 1, 100_000, 97_000, 95_000));
    }
}
