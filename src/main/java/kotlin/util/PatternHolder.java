/*
 * Serializable holder whose flags field decides what value holds. With flags 1 it is a compiled
 * Pattern used for matching and splitting; with flags 0 the no-arg constructor leaves it null and
 * it is set later. toString follows the same choice, so value and flags must agree before split or
 * toString is called.
 */
package kotlin.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
public final class PatternHolder implements Serializable {
    public final int flags;
    public Object value;

    public PatternHolder() {
        this.flags = 0;
    }

    public PatternHolder(String pattern) {
        this.flags = 1;
        Pattern compiled = Pattern.compile(pattern);
        Intrinsics.checkNotNullExpressionValue(compiled, "compile(...)");
        this.value = compiled;
    }

    /**
     * Returns a lazy sequence whose first element is the match found from index 0, with each later
     * element produced by MatcherTransform.
     */
    public static Sequence matchSequence$default(PatternHolder holder, String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length() >= 0) {
            Function0<MatchResult> firstMatch = () -> new Regex((Pattern) holder.value).find(input, 0);
            Function1<MatchResult, MatchResult> matcherTransform = MatchResult::next;
            return SequencesKt.generateSequence(firstMatch, matcherTransform);
        }
        throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + input.length());
    }

    /**
     * Limit 0 means no cap, and limit 1 returns the whole input. For example, with pattern "," and
     * input "a,b,c", limit 2 gives maxParts 1, so the loop stops after "a" and the rest is added
     * as "b,c"; limit 0 gives maxParts -1, never stops early, and trailing empty parts are kept.
     */
    public List split(int limit, String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        StringsKt.requireNonNegativeLimit(limit);
        Matcher matcher = ((Pattern) this.value).matcher(input);
        if (limit != 1 && matcher.find()) {
            // The initial capacity is the limit only when it is 1..10, otherwise 10, so a large
            // limit does not preallocate a large list.
            ArrayList parts = new ArrayList(limit > 0 && limit <= 10 ? limit : 10);
            int lastEnd = 0;
            int maxParts = limit - 1;
            do {
                parts.add(input.subSequence(lastEnd, matcher.start()).toString());
                lastEnd = matcher.end();
                if (maxParts >= 0 && parts.size() == maxParts) {
                    break;
                }
            } while (matcher.find());
            parts.add(input.subSequence(lastEnd, input.length()).toString());
            return parts;
        }
        // Reached when limit is 1 or there is no match: a one-element list holding the whole
        // input.
        return CollectionsKt.listOf(input.toString());
    }

    @Override
    public final String toString() {
        switch (this.flags) {
            case 0:
                return String.valueOf(this.value);
            default:
                String string = ((Pattern) this.value).toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                return string;
        }
    }
}
