/*
 * Singleton with a refreshAll hook that only rejects a null context; calling it updates no widget.
 */
package com.raldarex.vpn;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/** Widget refresh hook; refreshAll does nothing beyond checking its argument. */
public final class VpnWidgetProvider {
    public static final VpnWidgetProvider INSTANCE = new VpnWidgetProvider();

    private VpnWidgetProvider() {
    }

    public static final void refreshAll(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
