package app.vpn;

import android.net.Uri;

import com.raldarex.vpn.TvActivity;

public final class TvActivityCallback implements c.b_2 {
    public final int kind;
    public final TvActivity activity;

    public TvActivityCallback(TvActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void a(Object result) {
        boolean granted;
        TvActivity tvActivity = this.activity;
        switch (this.kind) {
            case 0:
                c.a_2 activityResult = (c.a_2) result;
                // -1 is the "OK" result code of the VPN permission request
                granted = (activityResult.a == -1);
                tvActivity.vpnPermissionGranted = granted;
                if (granted) {
                    tvActivity.startVpn();
                } else {
                    tvActivity.showMessage("Нужно разрешение VPN");
                }
                tvActivity.refreshUi();
                return;
            default:
                Uri uri = (Uri) result;
                if (uri != null) {
                    tvActivity.onUriPicked(uri);
                    return;
                }
                return;
        }
    }
}
