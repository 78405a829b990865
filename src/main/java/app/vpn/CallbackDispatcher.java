/*
 * Serves as the Function2 callback for two jobs chosen by mode: modes 0 and 1 answer whether failover
 * to a host and ServerKind was already tried, and other modes turn a byte count and total into an
 * update download notification.
 */
package app.vpn;

import android.content.Context;


import com.raldarex.vpn.RaldarexVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

/** Two-argument callbacks: failover check (modes 0 and 1) and update download progress (other modes). */
public final class CallbackDispatcher implements Function2 {

    public final int mode;
    public final Context context;

    public CallbackDispatcher(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Modes 0 and 1 need an RaldarexVpnService context and (String, ServerKind) arguments, or the
     * casts throw ClassCastException; other modes need two Long values.
     */
    @Override public final Object invoke(Object a, Object b) {
        Context ctx = context;
        switch (mode) {
            case 0: {
                String host = (String) a; ServerKind kind = (ServerKind) b;
                RaldarexVpnService raldarexVpnService = (RaldarexVpnService) ctx;
                return SubscriptionManager.isFailoverTried(raldarexVpnService, host, kind);
            }
            case 1: {
                String h = (String) a; ServerKind k = (ServerKind) b;
                RaldarexVpnService raldarexVpnService = (RaldarexVpnService) ctx;
                return SubscriptionManager.isFailoverTried(raldarexVpnService, h, k);
            }
            default: {
                long tx = ((Long) a).longValue(); long total = ((Long) b).longValue();
                // With a known total, the percentage is tx*100/total clamped to 0..100, so 5 MiB
                // of 10 MiB shows 50. With a total of 0 or less, whole megabytes are shown
                // instead, so 3,500,000 bytes reads 3 МБ.
                if (total > 0) {
                    int pct = RangesKt.coerceIn((int) (tx * 100 / total), 0, 100);
                    UpdateManager.showProgressNotification(ctx, "Загрузка обновления… " + pct + "%", pct, false);
                } else UpdateManager.showProgressNotification(ctx, "Загрузка обновления… " + (tx / (1024 * 1024)) + " МБ", 0, true);
                return Unit.INSTANCE;
            }
        }
    }
}
