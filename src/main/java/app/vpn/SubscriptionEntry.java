/*
 * Stores one saved subscription: id, URL, label, nodes, raw and JSON text, domain, expiry and
 * traffic totals, account state, block reason and cabinet link. The mask constructor fills chosen
 * arguments with defaults and always sets cabinetUrl to empty. copy builds a new entry that mixes
 * an existing entry's values with new ones, using a bit mask of its own. equals, hashCode and
 * toString cover all thirteen fields.
 */
package app.vpn;

import java.util.List;


public final class SubscriptionEntry {
    public final boolean accountEnabled;
    public final String blockReason;
    public final String cabinetUrl;
    public final String domain;
    public final long expireAt;
    public final String id;
    public final String json;
    public final String label;
    public final List nodes;
    public final String raw;
    public final long totalBytes;
    public final String url;
    public final long usedBytes;

    // Arguments whose bit is set in defaultsMask are replaced by their defaults.
    public SubscriptionEntry(String id, String url, String label, List nodes, String raw, String json, String domain, long expireAt, long usedBytes, long totalBytes, boolean accountEnabled, String blockReason, int defaultsMask) {
        // Bits: 4 label, 32 json, 64 domain, 128 expireAt, 256 usedBytes, 512 totalBytes, 1024
        // accountEnabled, 2048 blockReason. id, url, nodes and raw are always taken as given. Note
        // that the accountEnabled default is true, not false. Example: mask 3072 (1024+2048) gives
        // an enabled account with an empty block reason.
        this(id, url, (defaultsMask & 4) != 0 ? "" : label, nodes, raw, (defaultsMask & 32) != 0 ? "" : json, (defaultsMask & 64) != 0 ? "" : domain, (defaultsMask & 128) != 0 ? 0L : expireAt, (defaultsMask & 256) != 0 ? 0L : usedBytes, (defaultsMask & 512) != 0 ? 0L : totalBytes, (defaultsMask & 1024) != 0 ? true : accountEnabled, (defaultsMask & 2048) != 0 ? "" : blockReason, "");
    }

    // Each bit set in mask keeps the entry's own value instead of the argument.
    public static SubscriptionEntry copy(SubscriptionEntry entry, String id, String url, String label, List nodes, String raw, String json, String domain, long expireAt, long usedBytes, long totalBytes, boolean accountEnabled, String blockReason, String cabinetUrl, int mask) {
        // Bit n follows field order, from 1 for id to 4096 for cabinetUrl; the positions match the
        // mask constructor's. Example: mask 8191 sets all thirteen bits and returns an equal
        // entry, while 8063 (8191 minus 128) takes only expireAt from the arguments.
        String newId = (mask & 1) != 0 ? entry.id : id;
        String newUrl = (mask & 2) != 0 ? entry.url : url;
        String newLabel = (mask & 4) != 0 ? entry.label : label;
        List newNodes = (mask & 8) != 0 ? entry.nodes : nodes;
        String newRaw = (mask & 16) != 0 ? entry.raw : raw;
        String newJson = (mask & 32) != 0 ? entry.json : json;
        String newDomain = (mask & 64) != 0 ? entry.domain : domain;
        long newExpireAt = (mask & 128) != 0 ? entry.expireAt : expireAt;
        long newUsedBytes = (mask & 256) != 0 ? entry.usedBytes : usedBytes;
        long newTotalBytes = (mask & 512) != 0 ? entry.totalBytes : totalBytes;
        boolean newAccountEnabled = (mask & 1024) != 0 ? entry.accountEnabled : accountEnabled;
        String newBlockReason = (mask & 2048) != 0 ? entry.blockReason : blockReason;
        String newCabinetUrl = (mask & 4096) != 0 ? entry.cabinetUrl : cabinetUrl;
        // Uses the thirteen-argument constructor, so cabinetUrl is carried over here, unlike in
        // the mask constructor.
        return new SubscriptionEntry(newId, newUrl, newLabel, newNodes, newRaw, newJson, newDomain, newExpireAt, newUsedBytes, newTotalBytes, newAccountEnabled, newBlockReason, newCabinetUrl);
    }

    /**
     * Stores every argument as given, with no checks or defaults.
     */
    public SubscriptionEntry(String id, String url, String label, List nodes, String raw, String json, String domain, long expireAt, long usedBytes, long totalBytes, boolean accountEnabled, String blockReason, String cabinetUrl) {
        this.id = id;
        this.url = url;
        this.label = label;
        this.nodes = nodes;
        this.raw = raw;
        this.json = json;
        this.domain = domain;
        this.expireAt = expireAt;
        this.usedBytes = usedBytes;
        this.totalBytes = totalBytes;
        this.accountEnabled = accountEnabled;
        this.blockReason = blockReason;
        this.cabinetUrl = cabinetUrl;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionEntry)) {
            return false;
        }
        SubscriptionEntry subscriptionEntry = (SubscriptionEntry) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, subscriptionEntry.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.url, subscriptionEntry.url)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.label, subscriptionEntry.label)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodes, subscriptionEntry.nodes)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.raw, subscriptionEntry.raw)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.json, subscriptionEntry.json)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.domain, subscriptionEntry.domain)) {
            return false;
        }
        if (this.expireAt != subscriptionEntry.expireAt) {
            return false;
        }
        if (this.usedBytes != subscriptionEntry.usedBytes) {
            return false;
        }
        if (this.totalBytes != subscriptionEntry.totalBytes) {
            return false;
        }
        if (this.accountEnabled != subscriptionEntry.accountEnabled) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.blockReason, subscriptionEntry.blockReason)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.cabinetUrl, subscriptionEntry.cabinetUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step is (h + fieldHash) * 31 in field order. Every string and nodes must be
        // non-null or hashing throws NullPointerException.
        int hashCode = this.id.hashCode() * 31;
        int e = StringUtils.combineHash(this.url, hashCode, 31);
        int e2 = StringUtils.combineHash(this.label, e, 31);
        int hashCode2 = (this.nodes.hashCode() + e2) * 31;
        int e3 = StringUtils.combineHash(this.raw, hashCode2, 31);
        int e4 = StringUtils.combineHash(this.json, e3, 31);
        int e5 = StringUtils.combineHash(this.domain, e4, 31);
        int h = (Long.hashCode(this.expireAt) + e5) * 31;
        int h2 = (Long.hashCode(this.usedBytes) + h) * 31;
        int h3 = (Long.hashCode(this.totalBytes) + h2) * 31;
        int h4 = (Boolean.hashCode(this.accountEnabled) + h3) * 31;
        int e6 = StringUtils.combineHash(this.blockReason, h4, 31);
        // cabinetUrl is added last, without the final multiply.
        return this.cabinetUrl.hashCode() + e6;
    }

    @Override
    public final String toString() {
        // raw and json are included in full, so the text can be as long as the stored
        // subscription.
        return "SubscriptionEntry(id=" + this.id + ", url=" + this.url + ", label=" + this.label + ", nodes=" + this.nodes + ", raw=" + this.raw + ", json=" + this.json + ", domain=" + this.domain + ", expireAt=" + this.expireAt + ", usedBytes=" + this.usedBytes + ", totalBytes=" + this.totalBytes + ", accountEnabled=" + this.accountEnabled + ", blockReason=" + this.blockReason + ", cabinetUrl=" + this.cabinetUrl + ")";
    }

    /** The outlined data-class hash step: (h + s.hashCode()) * m. */
    private static final class StringUtils {
        static int combineHash(String s, int h, int m) {
            // Example: h = 2, s = "a" (hashCode 97), m = 31 gives (2 + 97) * 31 = 3069.
            return (h + s.hashCode()) * m;
        }

        static int accumulateHash(String s, int h, int m) {
            return combineHash(s, h, m);
        }
    }
}
