package app.vpn;

import android.content.Context;

import com.raldarex.vpn.ExpiryNotifier;

import java.util.List;

import util.StringUtils;

public final class SubscriptionBundle {
    public final String cabinetUrl;
    public final long expireAt;
    public final boolean fromHttp;
    public final List mirrors;
    public final List nodes;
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
        this(nodes, 0L, 0L, 0L, (defaultsMask & 16) != 0 ? R0.q_2.a : mirrors, (defaultsMask & 32) != 0 ? "" : supportUrl, (defaultsMask & 64) != 0 ? "" : cabinetUrl, "", false, false);
    }

    public final void syncExpiry(Context ctx) {
        if (!this.fromHttp) {
            return;
        }
        boolean is_paused = this.paused;
        if (is_paused) {
            VpnHelper.setAccountStatus(ctx, false, "Доступ приостановлен");
        } else {
            String reason = VpnHelper.getBlockReason(ctx);
            if (!VpnHelper.isAccountEnabled(ctx) && (l1.h.Z0(reason) || l1.h.S0(reason, "приостановлен", true))) {
                VpnHelper.setAccountStatus(ctx, true, "");
            }
        }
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

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionBundle)) {
            return false;
        }
        SubscriptionBundle subscriptionBundle = (SubscriptionBundle) other;
        if (!e1.g_2.a(this.nodes, subscriptionBundle.nodes)) {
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
        if (!e1.g_2.a(this.mirrors, subscriptionBundle.mirrors)) {
            return false;
        }
        if (!e1.g_2.a(this.supportUrl, subscriptionBundle.supportUrl)) {
            return false;
        }
        if (!e1.g_2.a(this.cabinetUrl, subscriptionBundle.cabinetUrl)) {
            return false;
        }
        if (!e1.g_2.a(this.profileTitle, subscriptionBundle.profileTitle)) {
            return false;
        }
        if (this.paused != subscriptionBundle.paused) {
            return false;
        }
        return this.fromHttp == subscriptionBundle.fromHttp;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.nodes.hashCode() * 31;
        int h = (Long.hashCode(this.expireAt) + hashCode) * 31;
        int h2 = (Long.hashCode(this.usedBytes) + h) * 31;
        int h3 = (Long.hashCode(this.totalBytes) + h2) * 31;
        int hashCode2 = (this.mirrors.hashCode() + h3) * 31;
        int e = StringUtils.combineHash(this.supportUrl, hashCode2, 31);
        int e2 = StringUtils.combineHash(this.cabinetUrl, e, 31);
        int e3 = StringUtils.combineHash(this.profileTitle, e2, 31);
        int h4 = (Boolean.hashCode(this.paused) + e3) * 31;
        return Boolean.hashCode(this.fromHttp) + h4;
    }

    @Override
    public final String toString() {
        return "SubscriptionBundle(nodes=" + this.nodes + ", expireAt=" + this.expireAt + ", usedBytes=" + this.usedBytes + ", totalBytes=" + this.totalBytes + ", mirrors=" + this.mirrors + ", supportUrl=" + this.supportUrl + ", cabinetUrl=" + this.cabinetUrl + ", profileTitle=" + this.profileTitle + ", paused=" + this.paused + ", fromHttp=" + this.fromHttp + ")";
    }
}
