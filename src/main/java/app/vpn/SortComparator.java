/*
 * Compares items according to sortMode. Mode 0 compares URL strings by UpdateManager.scoreUrl,
 * mode 1 compares VlessNode values by the ordinal of NodeRanker.classify, and any other mode
 * compares Q0.c_2 values by NodeRanker.sortKey.
 */
package app.vpn;

import java.util.Comparator;
import java.util.List;

public final class SortComparator implements Comparator {
    public final int sortMode;

    public SortComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch(sortMode) {
            case 0:
                return R.a_2.l(UpdateManager.scoreUrl(((String)first)), UpdateManager.scoreUrl(((String)second)));
            case 1:
                return R.a_2.l(NodeRanker.classify(((VlessNode)first)).ordinal(), NodeRanker.classify(((VlessNode)second)).ordinal());
            default: {
                List items = NodeRanker.items;
                // Each element must be a Q0.c_2 holding a Number in b and a VlessNode in a, or the
                // casts throw ClassCastException.
                return R.a_2.l(NodeRanker.sortKey(((Number)(((Q0.c_2)first)).b).longValue(), ((VlessNode)(((Q0.c_2)first)).a)), NodeRanker.sortKey(((Number)(((Q0.c_2)second)).b).longValue(), ((VlessNode)(((Q0.c_2)second)).a)));
            }
        }
    }
}
