/*
 * A runnable for the VPN service whose job depends on kind. Kind 0 runs the pool refresh. Any
 * other kind resets pendingTransport to -1 and cancels the validated poll, and
 * UnderlayNetworkCallback posts this kind when the underlying network is lost.
 */
package app.vpn;

import com.raldarex.vpn.RaldarexVpnService;

public final class VpnServiceTask implements Runnable {
    public final int kind;
    public final RaldarexVpnService service;

    public VpnServiceTask(RaldarexVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RaldarexVpnService.runPoolRefresh(this.service);
                return;
            default:
                {
                    RaldarexVpnService service = this.service;
                    service.pendingTransport = -1;
                    service.cancelValidatedPoll();
                    return;
                }
        }
    }
}
