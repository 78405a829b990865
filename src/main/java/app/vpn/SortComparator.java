/*
 * Compares items according to sortMode. Mode 0 compares URL strings by UpdateManager.scoreUrl,
 * mode 1 compares VlessNode values by the ordinal of NodeRanker.classify, and any other mode
 * compares Pair values by NodeRanker.sortKey.
 */
package app.vpn;

import java.util.Comparator;
import java.util.List;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int sortMode;

    public SortComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch(sortMode) {
            case 0:
                return ComparisonsKt.compareValues(UpdateManager.scoreUrl(((String)first)), UpdateManager.scoreUrl(((String)second)));
            case 1:
                return ComparisonsKt.compareValues(NodeRanker.classify(((VlessNode)first)).ordinal(), NodeRanker.classify(((VlessNode)second)).ordinal());
            default: {
                // Each element must be a Pair holding a VlessNode first and a Number second, or the
                // casts throw ClassCastException.
                return ComparisonsKt.compareValues(NodeRanker.sortKey(((Number)(((Pair)first)).getSecond()).longValue(), ((VlessNode)(((Pair)first)).getFirst())), NodeRanker.sortKey(((Number)(((Pair)second)).getSecond()).longValue(), ((VlessNode)(((Pair)second)).getFirst())));
            }
        }
    }
}
