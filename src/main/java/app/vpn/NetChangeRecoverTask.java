/*
 * After a network change, waits until the underlying network is usable again on the same
 * transport, checking every 500 ms for up to 8 s from startedAt. Once the capabilities show
 * internet and validated on the expected transport, it hands over to scheduleNetChangeRecover. On
 * timeout it resets pendingTransport to -1 and stops. The chain also ends without any change when
 * the service is stopping or recovering, has no tun, or is not wanted.
 */
package app.vpn;

import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.raldarex.vpn.RaldarexVpnService;

import net.Net;

public final class NetChangeRecoverTask implements Runnable {
    public final RaldarexVpnService service;
    public final int transport;
    public final long startedAt;

    public NetChangeRecoverTask(RaldarexVpnService service, int transport, long startedAt) {
        this.service = service;
        this.transport = transport;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        RaldarexVpnService service = this.service;
        if (!service.stopping && !service.recovering && service.tun != null) {
            if (!SubscriptionManager.wanted(service)) {
                return;
            }
            NetworkCapabilities capabilities = Net.getUnderlayCaps(service);
            int expected = this.transport;
            // With no capabilities, current takes the expected value, but the check below also
            // requires non-null capabilities, so polling simply continues.
            int current = capabilities != null ? Net.transportOf(capabilities) : expected;
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && current == expected) {
                service.scheduleNetChangeRecover(expected);
                return;
            }
            // Started at 10000 ms, a run at 18000 ms gives 8000 and stops, while a run at 17500 ms
            // posts again.
            if (SystemClock.elapsedRealtime() - startedAt >= 8000L) {
                service.pendingTransport = -1;
                return;
            }
            service.clock.postDelayed(this, 500L);
        }
    }
}
