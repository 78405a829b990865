/*
 * Runs one of three TvActivity actions chosen by an integer mode, so one Runnable class can be
 * posted for an immediate poll, a render or a conditional poll.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

/** Runnable that forwards to one of the TvActivity actions selected by mode. */
public final class ActivityTask implements Runnable {
    public final int mode; // 0=pollNow, 1=render, 2=poll
    public final TvActivity activity;

    public ActivityTask(TvActivity receiver, int mode) {
        this.mode = mode;
        this.activity = receiver;
    }

    @Override
    public final void run() {
        TvActivity a = activity;
        switch (mode) {
            case 0:
                a.pollPending = false;
                a.pollNow();
                break;
            case 1:
                a.render();
                break;
            // Reconnect: posted by a server pick after the running tunnel was stopped.
            case 3:
                a.toggleVpn();
                break;
            // Any mode other than 0 or 1 ends up here. Polling is skipped once the activity is
            // finishing or when the auto_refresh preference is off, and that preference counts as
            // on when it is unset.
            // Mode 3 (the reconnect above) is matched before this.
            default:
                if (!a.isFinishing()
                        && SubscriptionManager.prefs(a).getBoolean("auto_refresh", true)) {
                    a.poll();
                }
                break;
        }
    }
}
