package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldarex.vpn.TvActivity;

/** Receiver of the service's com.raldarex.vpn.STATE broadcasts for the TV screen (kind 1). */
public final class UpdateInfo extends BroadcastReceiver {
    public final TvActivity activity;
    public final int kind;

    public UpdateInfo(TvActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || this.kind != 1) return;
        TvActivity a = this.activity;
        // A final state (on/off) or an error ends "connecting".
        if (intent.hasExtra("on") || intent.hasExtra("error")) {
            a.connecting = false;
        }
        String error = intent.getStringExtra("error");
        if (error != null && !error.trim().isEmpty()) {
            a.showToast(error);
        }
        if (a.binding == null) return;
        a.updateUi();
        // Traffic and recovery details go to the status line after the refresh, which would overwrite them.
        String detail = intent.getStringExtra("detail");
        if (detail != null && !detail.trim().isEmpty()) {
            a.binding.connectionStatus.setText(detail);
        }
    }
}
