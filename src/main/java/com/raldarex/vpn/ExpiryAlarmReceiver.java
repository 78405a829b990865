/*
 * Receives reminder alarms and forwards the kind extra to ExpiryNotifier.onAlarm.
 */
package com.raldarex.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/** Zustellt die gesetzten Erinnerungs-Alarme; Kapselung in ExpiryNotifier.onAlarm. */
public final class ExpiryAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string;
        if (intent != null) {
            string = intent.getStringExtra(ExpiryNotifier.EXTRA_KIND);
        } else {
            string = null;
        }
        // A missing intent or extra becomes "", which onAlarm treats like an expiry alarm because
        // it is not "paused".
        String kind = string != null ? string : "";
        ExpiryNotifier.INSTANCE.onAlarm(context, kind);
    }
}
