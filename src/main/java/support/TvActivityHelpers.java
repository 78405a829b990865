/*
 * TvActivity's helpers: node description, the hy2 link test and the account-blocking state.
 */
package support;

import android.content.Context;
import android.content.SharedPreferences;

import app.vpn.SubscriptionManager;
import app.vpn.VlessNode;

import kotlin.Pair;

import net.Net;

public final class TvActivityHelpers {
    private TvActivityHelpers() {
    }

    /** (name, uuid) of the node link raw; .second is the uuid. Throws on a bad link. */
    public static Pair<String, String> parseConfig(String raw) {
        VlessNode node = Net.parseVlessUrl(raw);
        return new Pair<>(node.name, node.uuid);
    }

    public static boolean isHy2Link(String s) {
        return Net.isHy2Link(s) || Net.isHysteriaLink(s);
    }

    /**
     * The account state that blocks the VPN, or null when fine: the device limit, a disabled
     * account, or an expired subscription or traffic.
     */
    public static String lastError(Context ctx) {
        SharedPreferences p = SubscriptionManager.prefs(ctx);
        if (p.getBoolean("device_limit_blocked", false)) {
            String m = p.getString("device_limit_message", "");
            return m == null || m.trim().isEmpty() ? "Лимит устройств исчерпан" : m.trim();
        }
        if (!SubscriptionManager.isAccountEnabled(ctx)) {
            String r = SubscriptionManager.getBlockReason(ctx).trim();
            return r.isEmpty() ? "Доступ приостановлен" : r;
        }
        long expireAt = SubscriptionManager.getExpireAt(ctx);
        long used = p.getLong("used_bytes", 0L);
        long total = p.getLong("total_bytes", 0L);
        if ((expireAt > 0L && expireAt <= System.currentTimeMillis() / 1000L) || (total > 0L && used >= total)) {
            return "Подписка истекла или закончился трафик";
        }
        return null;
    }

}
