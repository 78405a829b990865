/*
 * A self-rescheduling runnable on the activity's handler, with the job chosen by kind. Kind 0
 * reloads the saved subscription every 90 s while the core runs and auto refresh is on. Any other
 * kind checks for an update every 30 minutes. Both stop rescheduling once the activity is
 * finishing, and kind 0 also stops when the core is not running or auto refresh is off.
 */
package app.vpn;

import android.os.Handler;

import com.raldarex.vpn.TvActivity;

import kotlin.text.StringsKt;

public final class PeriodicRefresher implements Runnable {
    public final int kind;
    public final TvActivity activity;

    public PeriodicRefresher(TvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        TvActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Subscription auto-refresh while connected
                if (!activity.isFinishing()) {
                    if (XrayManager.isRunning()
                            && SubscriptionManager.prefs(activity).getBoolean("auto_refresh", true)) {
                        boolean busy = activity.connecting;
                        Handler handler = activity.handler;
                        // While the activity is busy, the reload is skipped but the next attempt
                        // is still posted 90 s later.
                        if (busy) {
                            handler.postDelayed(this, 90000L);
                        } else {
                            String url = SubscriptionManager.getSubscriptionUrl(activity);
                            // A URL that fails the startsWith check for "http" is not reloaded, but the
                            // timer is still rearmed.
                            if (StringsKt.startsWith(url, "http", false)) {
                                activity.loadSubscription(url, false, true);
                            }
                            handler.postDelayed(this, 90000L);
                        }
                    }
                }
                return;
            default:
                // Update check
                if (!activity.isFinishing()) {
                    UpdateManager.instance.checkForUpdate(activity, false);
                    activity.handler.postDelayed(this, 1800000L);
                }
                return;
        }
    }
}
