/*
 * Background job of the VPN service, chosen by kind. Kind 4 is the face probe started by
 * NetworkProbeTask on its own thread: it checks whether the tunnel is likely alive (a blocking
 * probe) and posts the result as a ServiceTask on the service's clock handler.
 */
package worker;

import app.vpn.NetworkProbeTask;
import app.vpn.ServiceTask;

import com.raldarex.vpn.RaldarexVpnService;

public final class ServiceJob implements Runnable {
    public final RaldarexVpnService service;
    public final NetworkProbeTask probeTask;
    public final int kind;

    public ServiceJob(RaldarexVpnService service, NetworkProbeTask probeTask, int kind) {
        this.service = service;
        this.probeTask = probeTask;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            boolean healthy;
            try {
                healthy = service.tunnelLikelyAlive();
            } catch (Throwable t) {
                healthy = false;
            }
            service.clock.post(new ServiceTask(service, healthy, probeTask));
        }
    }
}
