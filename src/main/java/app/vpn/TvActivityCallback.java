/*
 * Handles activity results for the TV screen and routes them by the kind chosen at construction.
 * Kind 0 handles the VPN permission result. It records whether permission was granted, starts the
 * VPN or shows a message, and then refreshes the UI in both cases. Any other kind treats the
 * result as a picked Uri and forwards it to the activity.
 */
package app.vpn;

import android.net.Uri;


import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.raldarex.vpn.TvActivity;

public final class TvActivityCallback implements ActivityResultCallback {
    public final int kind;
    public final TvActivity activity;

    public TvActivityCallback(TvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        boolean granted;
        TvActivity tvActivity = this.activity;
        switch (this.kind) {
            case 0:
                ActivityResult activityResult = (ActivityResult) result;
                // -1 is the "OK" result code of the VPN permission request
                granted = (activityResult.getResultCode() == -1);
                tvActivity.vpnPermitted = granted;
                if (granted) {
                    tvActivity.startVpn();
                } else {
                    tvActivity.showMessage("Нужно разрешение VPN");
                }
                // The UI is refreshed whether or not permission was granted.
                tvActivity.refreshUi();
                return;
            default:
                Uri uri = (Uri) result;
                // A null Uri is dropped and no activity method is called.
                if (uri != null) {
                    tvActivity.onUriPicked(uri);
                    return;
                }
                return;
        }
    }
}
