/*
 * A periodic probe for the VPN service that runs only while the service is not stopping or
 * recovering, has a tun interface and the core is running; if any of these checks fails, nothing
 * is posted and the chain ends. When SubscriptionManager.wanted is false, it only rechecks after
 * 18 s. During a storm pause it waits out the pause. Otherwise it starts ServiceJob kind 4 on a
 * named thread and passes itself along.
 */
package app.vpn;

import android.os.Handler;
import android.os.SystemClock;

import com.raldarex.vpn.RaldarexVpnService;

import worker.ServiceJob;

public final class NetworkProbeTask implements Runnable {
    public final RaldarexVpnService service;

    public NetworkProbeTask(RaldarexVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        RaldarexVpnService service = this.service;
        if (!service.stopping && !service.recovering && service.tun != null) {
            if (XrayManager.isRunning()) {
                boolean wanted = SubscriptionManager.wanted(service);
                long interval = 18000L;
                if (!wanted) {
                    service.clock.postDelayed(this, 18000L);
                    return;
                }
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (service.stormPauseUntil > elapsedRealtime) {
                    Handler handler = service.clock;
                    long remaining = service.stormPauseUntil - elapsedRealtime;
                    // Waits the shorter of the remaining pause and 18 s: 5000 ms left gives a 5000
                    // ms delay, and 60000 ms left gives 18000 ms.
                    handler.postDelayed(this, remaining <= 18000L ? remaining : interval);
                    return;
                }
                Thread thread = new Thread(new ServiceJob(service, this, 4));
                thread.setName("acme-face-probe");
                thread.start();
            }
        }
    }
}
