/*
 * Adapts RaldarexApp.runInit to the Function0 interface, so each call to invoke() runs it for the stored app
 * and returns its result.
 */
package app.vpn;

import com.raldarex.vpn.RaldarexApp;

/** Provider that delegates to RaldarexApp.runInit. */
public final class AppProvider implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final RaldarexApp app;

    public AppProvider(RaldarexApp app) {
        this.app = app;
    }

    @Override
    public final kotlin.Unit invoke() {
        return RaldarexApp.runInit(app);
    }
}
