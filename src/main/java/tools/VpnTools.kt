/*
 * Helpers of the VPN service: node parsing and tunnel JSON (through net.Net), the underlying
 * network and its label, the network-change decision, the node pool and the keep-alive alarm.
 */
package tools

import android.content.Context
import android.net.Network
import app.vpn.FlipGate
import app.vpn.SubscriptionBundle
import app.vpn.UpdateManager
import app.vpn.VlessNode
import core.SubscriptionException
import net.Net
import util.VpnStarter

object VpnTools {
    /** A different transport is not acted on within this time after the last network change. */
    private const val NET_CHANGE_DEBOUNCE_MS = 3_000L
    /** Nor within this time after a recovery started. */
    private const val RECOVER_GAP_MS = 5_000L

    @JvmStatic
    fun isUdp(node: VlessNode): Boolean = Net.isUdp(node)

    @JvmStatic
    fun parseNode(raw: String): VlessNode = Net.parseVlessUrl(raw.trim())

    @JvmStatic
    fun buildTunnelJson(node: VlessNode, bypassRu: Boolean, tlsFragment: Boolean, routingProfile: String): String =
        Net.buildClientConfig(node, bypassRu, tlsFragment, routingProfile)

    /** Config for a delay probe: the node as the first outbound, everything proxied. */
    @JvmStatic
    fun probeConfig(node: VlessNode): String = Net.buildClientConfig(node, false, false, "proxy-all")

    @JvmStatic
    fun pickNode(nodes: List<VlessNode>, selectedRaw: String): VlessNode = Net.pickNode(nodes, selectedRaw)

    @JvmStatic
    fun copyNodes(nodes: List<VlessNode>): List<VlessNode> = nodes.toList()

    /**
     * Fetches the subscription. Errors the server states about the subscription or the account
     * (expired, out of traffic, suspended, device binding) come back as SubscriptionException;
     * network and parse failures pass through unchanged.
     */
    @JvmStatic
    fun fetchSubscription(ctx: Context, url: String): SubscriptionBundle {
        try {
            return Net.fetchSubscription(ctx, url)
        } catch (e: SubscriptionException) {
            throw e
        } catch (e: Exception) {
            val message = e.message ?: throw e
            val lower = message.lowercase()
            val code = SUB_ERROR_CODES.firstOrNull { (marker, _) -> lower.contains(marker) }?.second ?: throw e
            throw SubscriptionException(message, code, e.javaClass.simpleName)
        }
    }

    private val SUB_ERROR_CODES = listOf(
        "истекла" to "expired",
        "закончился трафик" to "traffic",
        "приостановлен" to "paused",
        "корзин" to "trashed",
        "trashed" to "trashed",
        "device_no_account" to "device_no_account",
        "лимит устройств" to "device_limit",
        "device_limit" to "device_limit",
        "device_required" to "device_required",
        "device_not_bound" to "device_not_bound",
        "устройство не привязано" to "device_not_bound",
        "идентификатор устройства" to "device_required",
    )

    /** The underlying (non-VPN) network with internet, or null. */
    @JvmStatic
    fun underlayNetwork(ctx: Context): Network? = Net.underlayNetwork(ctx)

    /** Short label of the underlying transport, or "" when there is no network. */
    @JvmStatic
    fun underlayLabel(ctx: Context): String = Net.underlayLabel(ctx)

    /**
     * Decides what a network report means. The first transport is adopted (seed only) while none
     * is; the same transport is ignored; an unvalidated new transport waits; changes right after
     * another change or a recovery are ignored; otherwise a recovery is scheduled for the new one.
     */
    @JvmStatic
    fun decideUnderlay(
        transport: Int,
        validated: Boolean,
        lastTransport: Int,
        now: Long,
        lastNetChangeAt: Long,
        lastRecoverAt: Long,
    ): FlipGate = when {
        lastTransport < 0 -> FlipGate(false, transport, true, "seed")
        transport == lastTransport -> FlipGate(false, lastTransport, false, "same")
        !validated -> FlipGate(false, lastTransport, false, "not_validated")
        lastNetChangeAt > 0L && now - lastNetChangeAt < NET_CHANGE_DEBOUNCE_MS -> FlipGate(false, lastTransport, false, "debounce")
        lastRecoverAt > 0L && now - lastRecoverAt < RECOVER_GAP_MS -> FlipGate(false, lastTransport, false, "recover_gap")
        else -> FlipGate(true, transport, false, "changed")
    }

    /**
     * Rebuilds the pool: nodes of the current pool that are still offered keep their order, new
     * ones follow. Blocked nodes go when auto-failover is on, UDP nodes when the pool is strict.
     */
    @JvmStatic
    fun mergePool(
        pool: List<VlessNode>,
        fresh: List<VlessNode>,
        isBlocked: (VlessNode) -> Boolean,
        strict: Boolean,
        auto: Boolean,
    ): List<VlessNode> {
        val offered = fresh.associateBy { it.raw }
        val ordered = LinkedHashMap<String, VlessNode>()
        for (node in pool) {
            val current = offered[node.raw] ?: continue
            ordered[node.raw] = current
        }
        for (node in fresh) {
            if (!ordered.containsKey(node.raw)) ordered[node.raw] = node
        }
        return ordered.values.filter { (!auto || !isBlocked(it)) && (!strict || !isUdp(it)) }
    }

    @JvmStatic
    fun buildPool(fetched: List<VlessNode>, strict: Boolean, auto: Boolean): List<VlessNode> =
        mergePool(emptyList(), fetched, { false }, strict, auto)

    @JvmStatic
    fun scheduleKeepAlive(ctx: Context) = VpnStarter.scheduleKeepAlive(ctx)

    @JvmStatic
    fun cancelKeepAlive(ctx: Context) = VpnStarter.cancelKeepAlive(ctx)

    /**
     * Work that waits for an unmetered network (the service calls it as UnmeteredJobs.trigger on
     * Wi-Fi/Ethernet): the update check, which also resumes a pending download. It stays throttled,
     * because every re-registered network callback reports the network again.
     */
    @JvmStatic
    fun trigger(ctx: Context, unmetered: Boolean) {
        if (!unmetered) return
        runCatching { UpdateManager.instance.checkForUpdate(ctx, false) }
    }
}
