/*
 * One Runnable carries two service jobs chosen by kind: starting the tunnel for a server, or
 * acting on a network probe result. Probe results feed a retry loop on the service clock that
 * leads to recovery.
 */
package app.vpn

import app.vpn.SubscriptionManager as VpnHelper
import codec.NodeCodec
import net.Net
import com.raldarex.vpn.RaldarexVpnService

class ServiceTask private constructor(
    val kind: Int, val service: RaldarexVpnService,
    val flag: Boolean, val payload: Any
) : Runnable {
    constructor(service: RaldarexVpnService, server: String, autoStart: Boolean) : this(0, service, autoStart, server)
    constructor(service: RaldarexVpnService, healthy: Boolean, faceTask: NetworkProbeTask) : this(1, service, healthy, faceTask)

    override fun run() {
        if (kind == 0) {
            RaldarexVpnService.runStartTunnel(service, payload as String, flag)
        } else {
            val b = service
            // Results that arrive while the service is stopping or recovering are dropped, and no
            // further probe is scheduled.
            if (b.stopping || b.recovering) return
            val c = flag
            val faceTask = payload as NetworkProbeTask
            // A healthy probe resets every failure counter and schedules the next probe in 18 s.
            if (c) {
                b.faceFailStreak = 0
                b.faceSoftFails = 0
                b.faceSwitchCount = 0
                b.softRecoverAt.clear()
                VpnHelper.setTunnelUnhealthy(b, false)
                b.maybeRefreshWorkingPool()
                b.clock.postDelayed(faceTask, 18_000L)
            } else {
                b.faceFailStreak++
                if (b.faceFailStreak >= 3) {
                    b.faceFailStreak = 0
                    VpnHelper.setTunnelUnhealthy(b, true)
                    val repair = runCatching { NodeCodec.isCustom(Net.parseVlessUrl(VpnHelper.getRawSubscription(b))) }.getOrDefault(false)
                    b.beginRecover("Канал не отвечает", switchServer = !repair && VpnHelper.isAutoFailover(b) && VpnHelper.getNodes(b).size > 1)
                } else b.clock.postDelayed(faceTask, 5_000L)
            }
        }
    }
}
