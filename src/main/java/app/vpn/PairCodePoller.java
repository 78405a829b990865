/*
 * Polls pairing status for one code every 2.5 s on the activity's handler. Each run checks that
 * the activity is not finishing and that this code is still the activity's pairCode; a different
 * pairCode ends the chain without any message. Once the deadline passes, it shows an expiry
 * message and calls stopPairing instead of polling again.
 */
package app.vpn;

import android.os.SystemClock;

import com.raldarex.vpn.TvActivity;

import androidx.lifecycle.LifecycleOwnerKt;

import databinding.ActivityBinding;

import java.util.Objects;

public final class PairCodePoller implements Runnable {
    public final TvActivity activity;
    public final String code;
    public final long deadline;

    public PairCodePoller(TvActivity activity, String code, long deadline) {
        this.activity = activity;
        this.code = code;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        TvActivity activity = this.activity;
        if (!activity.isFinishing()) {
            String current = activity.pendingCode;
            String code = this.code;
            // Only keep polling while this code is still the active one
            if (Objects.equals(current, code)) {
                // deadline must use the elapsedRealtime clock, which counts from boot and does not
                // change when the wall clock is adjusted.
                if (SystemClock.elapsedRealtime() > deadline) {
                    ActivityBinding binding = activity.binding;
                    binding.codeText.setText("Код истёк — нажмите «Код из бота» ещё раз");
                    activity.stopPairing();
                    return;
                }
                // Each poll hands a new PairStatusChecker to BuildersKt.launch, and the next poll is posted
                // right after.
                PairStatusChecker.launchCheck(LifecycleOwnerKt.getLifecycleScope(activity), activity, code);
                activity.handler.postDelayed(this, 2500L);
            }
        }
    }
}
