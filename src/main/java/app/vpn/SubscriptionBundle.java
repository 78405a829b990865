/*
 * Holds one parsed subscription result: nodes, expiry and traffic figures, mirrors, support and
 * cabinet links, a title, and paused and fromHttp flags. applyExtras saves a non-empty mirror list
 * and non-blank links through SubscriptionManager, then calls syncExpiry. syncExpiry updates the
 * account status and the expiry notifier only for results whose fromHttp flag is set. equals,
 * hashCode and toString cover all ten fields.
 */
package app.vpn;

import android.content.Context;

import com.raldarex.vpn.ExpiryNotifier;

import java.util.List;


public final class SubscriptionBundle {
    public final String cabinetUrl;
    public final long expireAt;
    /**
     * Gates syncExpiry: when false, neither the account status nor the notifier is touched.
     */
    public final boolean fromHttp;
    public final List mirrors;
    public final List nodes;
    /**
     * When set, syncExpiry disables the account with the paused reason and asks for the once-only
     * paused notice.
     */
    public final boolean paused;
    public final String profileTitle;
    public final String supportUrl;
    public final long totalBytes;
    public final long usedBytes;

    public SubscriptionBundle(List nodes, long expireAt, long usedBytes, long totalBytes, List mirrors, String supportUrl, String cabinetUrl, String profileTitle, boolean paused, boolean fromHttp) {
        this.nodes = nodes;
        this.expireAt = expireAt;
        this.usedBytes = usedBytes;
        this.totalBytes = totalBytes;
        this.mirrors = mirrors;
        this.supportUrl = supportUrl;
        this.cabinetUrl = cabinetUrl;
        this.profileTitle = profileTitle;
        this.paused = paused;
        this.fromHttp = fromHttp;
    }

    // Arguments whose bit is set in defaultsMask are replaced by their defaults.
    public SubscriptionBundle(List nodes, List mirrors, String supportUrl, String cabinetUrl, int defaultsMask) {
        // Expiry and traffic are always 0, the title empty and both flags false. Example:
        // defaultsMask 48 (16+32) gives an empty mirror list and an empty supportUrl, and keeps
        // cabinetUrl as passed.
        this(nodes, 0L, 0L, 0L, (defaultsMask & 16) != 0 ? kotlin.collections.CollectionsKt.emptyList() : mirrors, (defaultsMask & 32) != 0 ? "" : supportUrl, (defaultsMask & 64) != 0 ? "" : cabinetUrl, "", false, false);
    }

    public final void syncExpiry(Context ctx) {
        if (!this.fromHttp) {
            return;
        }
        boolean is_paused = this.paused;
        if (is_paused) {
            SubscriptionManager.setAccountStatus(ctx, false, "Доступ приостановлен");
        } else {
            String reason = SubscriptionManager.getBlockReason(ctx);
            // A disabled account is re-enabled only when its block reason is blank or contains the
            // paused text, ignoring case, so blocks with other reasons survive a normal refresh.
            if (!SubscriptionManager.isAccountEnabled(ctx) && (kotlin.text.StringsKt.isBlank(reason) || kotlin.text.StringsKt.contains(reason, "приостановлен", true))) {
                SubscriptionManager.setAccountStatus(ctx, true, "");
            }
        }
        // The notifier sync runs whether or not access is paused. Its failures are caught so the
        // status change above stands and the paused notice is still attempted.
        try {
            ExpiryNotifier.INSTANCE.sync(ctx);
        } catch (Throwable th) {
        }
        if (is_paused) {
            try {
                ExpiryNotifier.INSTANCE.notifyPausedOnce(ctx);
            } catch (Throwable th2) {
            }
        }
    }

    /** Saves mirrors, support and cabinet links when present, then syncs the expiry state (the service's result.applyExtras). */
    public final void applyExtras(Context ctx) {
        // Without mirrors no save call is made, so a result lacking them does not pass an empty
        // list to saveSubMirrors.
        if (this.mirrors != null && !this.mirrors.isEmpty()) {
            SubscriptionManager.saveSubMirrors(ctx, this.mirrors);
        }
        if (this.supportUrl != null && !kotlin.text.StringsKt.isBlank(this.supportUrl)) {
            SubscriptionManager.setSupportUrl(ctx, this.supportUrl);
        }
        if (this.cabinetUrl != null && !kotlin.text.StringsKt.isBlank(this.cabinetUrl)) {
            SubscriptionManager.setCabinetUrl(ctx, this.cabinetUrl);
        }
        // Runs even when none of the extras were saved.
        syncExpiry(ctx);
    }

    /** supportUrl under the name the service reads (result.supportText). */
    public final String getSupportText() {
        return this.supportUrl;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionBundle)) {
            return false;
        }
        SubscriptionBundle subscriptionBundle = (SubscriptionBundle) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.nodes, subscriptionBundle.nodes)) {
            return false;
        }
        if (this.expireAt != subscriptionBundle.expireAt) {
            return false;
        }
        if (this.usedBytes != subscriptionBundle.usedBytes) {
            return false;
        }
        if (this.totalBytes != subscriptionBundle.totalBytes) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mirrors, subscriptionBundle.mirrors)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.supportUrl, subscriptionBundle.supportUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.cabinetUrl, subscriptionBundle.cabinetUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.profileTitle, subscriptionBundle.profileTitle)) {
            return false;
        }
        if (this.paused != subscriptionBundle.paused) {
            return false;
        }
        return this.fromHttp == subscriptionBundle.fromHttp;
    }

    @Override
    public final int hashCode() {
        // Each step is (h + fieldHash) * 31 in field order. nodes, mirrors and the three strings
        // must be non-null or hashing throws NullPointerException.
        int hashCode = this.nodes.hashCode() * 31;
        int h = (Long.hashCode(this.expireAt) + hashCode) * 31;
        int h2 = (Long.hashCode(this.usedBytes) + h) * 31;
        int h3 = (Long.hashCode(this.totalBytes) + h2) * 31;
        int hashCode2 = (this.mirrors.hashCode() + h3) * 31;
        int e = StringUtils.combineHash(this.supportUrl, hashCode2, 31);
        int e2 = StringUtils.combineHash(this.cabinetUrl, e, 31);
        int e3 = StringUtils.combineHash(this.profileTitle, e2, 31);
        int h4 = (Boolean.hashCode(this.paused) + e3) * 31;
        // The last field is added without the final multiply.
        return Boolean.hashCode(this.fromHttp) + h4;
    }

    @Override
    public final String toString() {
        return "SubscriptionBundle(nodes=" + this.nodes + ", expireAt=" + this.expireAt + ", usedBytes=" + this.usedBytes + ", totalBytes=" + this.totalBytes + ", mirrors=" + this.mirrors + ", supportUrl=" + this.supportUrl + ", cabinetUrl=" + this.cabinetUrl + ", profileTitle=" + this.profileTitle + ", paused=" + this.paused + ", fromHttp=" + this.fromHttp + ")";
    }

    /** The outlined data-class hash step: (h + s.hashCode()) * m. */
    private static final class StringUtils {
        /**
         * Example: h = 2, s = "a" (hashCode 97), m = 31 gives (2 + 97) * 31 = 3069.
         */
        static int combineHash(String s, int h, int m) {
            return (h + s.hashCode()) * m;
        }

        static int accumulateHash(String s, int h, int m) {
            // Gives exactly the same result as combineHash.
            return combineHash(s, h, m);
        }
    }
}
