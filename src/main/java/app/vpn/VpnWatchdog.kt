/*
 * Runs one health check per tick, in priority order. It skips while stopping, recovering or
 * without a tun. A fatal config error disables auto-connect and stops. A dead core outside startup
 * recovers or stops. Otherwise it refreshes the notice and state broadcast. It reposts itself only
 * at the end, so any early return ends the loop.
 */
package app.vpn

import android.content.Intent
import android.os.SystemClock
import net.Net
import support.TvActivityHelpers
import app.vpn.SubscriptionManager as VpnHelper
import app.vpn.XrayManager as TunnelCore
import com.raldarex.vpn.RaldarexVpnService

/** Periodically checks the tunnel, recovers or stops it when it dropped, and refreshes the traffic notice. */
class VpnWatchdog(private val service: RaldarexVpnService) : Runnable {
    override fun run() {
        if (service.stopping || service.recovering || service.tun == null) return

        val error = TvActivityHelpers.lastError(service)
        if (error != null) {
            VpnHelper.setAutoConnect(service, false)
            service.broadcastError(error)
            service.stopVpn()
            return
        }

        // The starting flag exempts startup, when the core may not be running yet.
        if (!service.starting && !TunnelCore.isRunning()) {
            if (!VpnHelper.shouldRecover(service)) {
                service.broadcastError("Соединение оборвалось")
                service.stopVpn()
                return
            }

            service.beginRecover("Соединение оборвалось")
            return
        }

        val traffic = service.statusTraffic()
        val now = SystemClock.elapsedRealtime()
        // With unchanged traffic and 2 s ticks, 6 - 0 >= 5 makes roughly every third tick refresh
        // the notice.
        if (traffic != service.lastNoticeTraffic || now - service.lastNoticeAt >= 5_000L) {
            service.lastNoticeTraffic = traffic
            service.lastNoticeAt = now
            service.startForeground(
                1,
                service.notice(service.statusTitle(), traffic),
            )
            service.sendBroadcast(
                Intent("com.raldarex.vpn.STATE")
                    .setPackage(service.packageName)
                    .putExtra("detail", traffic)
                    .putExtra("underlay", Net.underlayLabel(service))
                    .putExtra("traffic_only", true),
            )
        }

        service.clock.postDelayed(this, 2_000)
    }
}
