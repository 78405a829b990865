/*
 * Sends the user to the system battery-optimisation screens when a dialog button is pressed.
 * onClick gets the PowerManager from the activity. It builds a direct exemption request for this
 * package only if the app is still optimised. If the app is already exempt, if there is no
 * PowerManager, or if the direct request fails to start, it opens the general ignore-optimisation
 * settings list instead. Failures to start either screen are caught and dropped, so a failed
 * launch does not escape the click.
 */
package app.vpn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.raldarex.vpn.TvActivity;

import kotlin.Result;
import kotlin.Unit;

public final class BatteryOptionDialogListener implements DialogInterface.OnClickListener {
    public final TvActivity activity;

    public BatteryOptionDialogListener(TvActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent;
        Context ctx = this.activity;
        Object service = ctx.getSystemService("power");
        String settingsAction = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
        // A missing service, or one of another type, becomes null. needsRequest then stays false
        // and only the general settings list is shown.
        if (!(service instanceof PowerManager)) {
            service = null;
        }
        PowerManager pm = (PowerManager) service;
        boolean needsRequest = false;
        if (pm != null) {
            String packageName = ctx.getPackageName();
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                needsRequest = true;
            }
        }
        if (needsRequest) {
            Intent only = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            StringBuilder append2 = new StringBuilder().append("package:");
            String packageName2 = ctx.getPackageName();
            // The data URI is "package:" followed by the package name, for example
            // "package:com.example", so the system request names this app alone.
            intent = only.setData(Uri.parse(append2.append(packageName2).toString()));
        } else {
            intent = null;
        }
        // A null intent means the app is already exempt or the PowerManager was unavailable.
        if (intent != null) {
            Object result;
            try {
                ctx.startActivity(intent);
                result = Unit.INSTANCE;
            } catch (Throwable th) {
                result = new Result.Failure(th);
            }
            // falls back to the general settings screen when the direct request fails
            if (result instanceof Result.Failure) {
                try {
                    Intent settingsIntent = new Intent(settingsAction);
                    // The fallback launches add FLAG_ACTIVITY_NEW_TASK; the direct request does
                    // not.
                    ctx.startActivity(settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable ignored) {
                }
            }
        } else {
            try {
                Intent settingsIntent2 = new Intent(settingsAction);
                ctx.startActivity(settingsIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {
            }
        }
    }
}
