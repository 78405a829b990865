/*
 * Checks for an app update from the VPN service every 30 minutes on the service's clock handler,
 * and stops posting once the service is stopping.
 */
package app.vpn;

import com.raldarex.vpn.RaldarexVpnService;

public final class UpdateWatch implements Runnable {
    public final RaldarexVpnService service;

    public UpdateWatch(RaldarexVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        RaldarexVpnService service = this.service;
        if (service.stopping) {
            return;
        }
        UpdateManager.instance.checkForUpdate(service, false);
        service.clock.postDelayed(this, 1800000L);
    }
}
