/*
 * One Comparator class in which mode selects the ordering and context holds what that ordering
 * needs: a preference list, an inner comparator to chain, a service, or a toggle group. Modes 1,
 * 2, 3, 5, 6 and 8 ask their inner comparator first and only break its ties, so a full ordering is
 * built by nesting instances. Modes 0 to 6 compare VlessNode values, and modes 7 and 8 compare
 * Pair values whose first is a node and whose second is a number. Any other mode compares MaterialButton
 * views.
 */
package app.vpn;

import com.raldarex.vpn.RaldarexVpnService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ServerComparator implements Comparator {
    public final int mode;
    public final Object context;

    public ServerComparator(Object context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            // Each node's rank is the index of its kind in the list. Kinds absent from the list
            // get ordinal plus list size, which places them after every listed kind, in enum
            // order. For example, with list [REALITY, CF_EDGE], REALITY ranks 0, CDN_DIRECT ranks
            // 5+2=7 and OTHER ranks 10+2=12.
            case 0:
                ArrayList list = (ArrayList) this.context;
                VlessNode vlessNode = (VlessNode) obj;
                ServerKind serverKindClassify = NodeRanker.classify(vlessNode);
                Object obj3 = list.indexOf(serverKindClassify);
                if (((Number) obj3).intValue() < 0) {
                    obj3 = Integer.valueOf(NodeRanker.classify(vlessNode).ordinal() + list.size());
                }
                VlessNode vlessNode2 = (VlessNode) obj2;
                Object obj4 = list.indexOf(NodeRanker.classify(vlessNode2));
                if (((Number) obj4).intValue() < 0) {
                    obj4 = Integer.valueOf(NodeRanker.classify(vlessNode2).ordinal() + list.size());
                }
                return ComparisonsKt.compareValues((Integer) obj3, (Integer) obj4);
            // Ties in the inner order are split by a key of 0 for a REALITY node on port 443 and 1
            // for every other node.
            case 1:
                ServerComparator serverComparator = (ServerComparator) this.context;
                int iCompare = serverComparator.compare(obj, obj2);
                if (iCompare != 0) {
                    return iCompare;
                }
                VlessNode vlessNode3 = (VlessNode) obj;
                int iClassify = NodeRanker.classify(vlessNode3) == ServerKind.REALITY && vlessNode3.port == 443 ? 0 : 1;
                VlessNode vlessNode4 = (VlessNode) obj2;
                return ComparisonsKt.compareValues(Integer.valueOf(iClassify), Integer.valueOf((NodeRanker.classify(vlessNode4) == ServerKind.REALITY && vlessNode4.port == 443) ? 0 : 1));
            // Only when the inner comparator reports a tie are the two ports compared.
            case 2:
                int iCompare2 = ((ServerComparator) this.context).compare(obj, obj2);
                if (iCompare2 != 0) {
                    return iCompare2;
                }
                return ComparisonsKt.compareValues(Integer.valueOf(((VlessNode) obj).port), Integer.valueOf(((VlessNode) obj2).port));
            // The node name is the last tie-breaker after the inner comparator.
            case 3:
                int iCompare3 = ((ServerComparator) this.context).compare(obj, obj2);
                return iCompare3 != 0 ? iCompare3 : ComparisonsKt.compareValues(((VlessNode) obj).name, ((VlessNode) obj2).name);
            // Same 443-REALITY tie-break as mode 1, but chained after a SortComparator instead of
            // a ServerComparator.
            case 4:
                int iCompare4 = ((SortComparator) this.context).compare(obj, obj2);
                if (iCompare4 != 0) {
                    return iCompare4;
                }
                VlessNode vlessNode5 = (VlessNode) obj;
                int iClassify2 = NodeRanker.classify(vlessNode5) == ServerKind.REALITY && vlessNode5.port == 443 ? 0 : 1;
                VlessNode vlessNode6 = (VlessNode) obj2;
                return ComparisonsKt.compareValues(Integer.valueOf(iClassify2), Integer.valueOf((NodeRanker.classify(vlessNode6) == ServerKind.REALITY && vlessNode6.port == 443) ? 0 : 1));
            // Repeats mode 2: inner order first, then port.
            case 5:
                ServerComparator serverComparator2 = (ServerComparator) this.context;
                int iCompare5 = serverComparator2.compare(obj, obj2);
                if (iCompare5 != 0) {
                    return iCompare5;
                }
                return ComparisonsKt.compareValues(Integer.valueOf(((VlessNode) obj).port), Integer.valueOf(((VlessNode) obj2).port));
            // Repeats mode 3: inner order first, then name.
            case 6:
                ServerComparator serverComparator3 = (ServerComparator) this.context;
                int iCompare6 = serverComparator3.compare(obj, obj2);
                return iCompare6 != 0 ? iCompare6 : ComparisonsKt.compareValues(((VlessNode) obj).name, ((VlessNode) obj2).name);
            case 7:
                // higher score first: the second pair is scored on the left
                Pair secondPair = (Pair) obj2;
                VlessNode secondNode = (VlessNode) secondPair.getFirst();
                long secondAt = ((Number) secondPair.getSecond()).longValue();
                // Scores are computed afresh from the service on every comparison, so both calls
                // to SubscriptionManager.nodeScore run each time two pairs are compared.
                RaldarexVpnService service = (RaldarexVpnService) this.context;
                Double secondScore = SubscriptionManager.nodeScore(service, secondNode, secondAt);
                Pair firstPair = (Pair) obj;
                return ComparisonsKt.compareValues(secondScore, SubscriptionManager.nodeScore(service, (VlessNode) firstPair.getFirst(), ((Number) firstPair.getSecond()).longValue()));
            // On an inner tie, each pair's number and node are turned into a NodeRanker.sortKey,
            // and those keys decide.
            case 8:
                int iCompare7 = ((ServerComparator) this.context).compare(obj, obj2);
                if (iCompare7 == 0) {
                    long jLongValue = ((Number) ((Pair) obj).getSecond()).longValue();
                    VlessNode vlessNode7 = (VlessNode) ((Pair) obj).getFirst();
                    iCompare7 = ComparisonsKt.compareValues(NodeRanker.sortKey(jLongValue, vlessNode7), NodeRanker.sortKey(((Number) ((Pair) obj2).getSecond()).longValue(), (VlessNode) ((Pair) obj2).getFirst()));
                }
                return iCompare7;
            // Buttons are ordered by their o flag, then by pressed state, both with
            // Boolean.compareTo, so false sorts before true. The child index in the group settles
            // any remaining tie. For example, two unpressed buttons with equal o fall back to
            // layout position, and distinct children never compare as equal.
            default:
                MaterialButton materialButton = (MaterialButton) obj;
                MaterialButton materialButton2 = (MaterialButton) obj2;
                int iCompareValues = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (iCompareValues == 0) {
                    iCompareValues = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (iCompareValues == 0) {
                        MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.context;
                        iCompareValues = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2)));
                    }
                }
                return iCompareValues;
        }
    }
}
