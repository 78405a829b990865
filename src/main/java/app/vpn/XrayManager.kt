/*
 * One facade over the Xray core (libv2ray): prepares its environment once, launches it on the TUN
 * descriptor with a JSON config, stops it, reports whether it runs, reads traffic counters and
 * measures an outbound's delay. It is an object so callers can lock on it with synchronized.
 */
package app.vpn

import android.content.Context
import java.io.File
import java.util.Locale
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object XrayManager {
    /** The outbound tag whose traffic is counted, as Net.buildClientConfig names it. */
    private const val OUTBOUND_TAG = "proxy"
    private const val DELAY_TEST_URL = "https://connectivitycheck.gstatic.com/generate_204"
    private val GEO_ASSETS = listOf("geoip.dat", "geosite.dat")

    @Volatile private var prepared = false

    @JvmStatic @Volatile var controller: CoreController? = null
    @JvmStatic @Volatile var sessionUplink = 0L
    @JvmStatic @Volatile var sessionDownlink = 0L
    @JvmStatic @Volatile var lastUplink = 0L
    @JvmStatic @Volatile var lastDownlink = 0L

    /** Copies the geo files from the assets (when present) and initialises the core environment once. */
    @JvmStatic
    fun prepare(ctx: Context) {
        if (prepared) return
        synchronized(this) {
            if (prepared) return
            val app = ctx.applicationContext ?: ctx
            val dir = File(app.filesDir, "xray").apply { mkdirs() }
            for (name in GEO_ASSETS) {
                val target = File(dir, name)
                if (target.exists() && target.length() > 0L) continue
                runCatching {
                    app.assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
            Libv2ray.initCoreEnv(dir.absolutePath, "")
            prepared = true
        }
    }

    @JvmStatic
    fun initEnv(ctx: Context) = prepare(ctx)

    /** Starts a new core loop on the descriptor; status messages from the core go to onMessage. */
    @JvmStatic
    fun launch(json: String, fd: Int, onMessage: (String) -> Unit) {
        val handler = object : CoreCallbackHandler {
            override fun startup(): Long = 0L
            override fun shutdown(): Long = 0L
            override fun onEmitStatus(code: Long, msg: String?): Long {
                runCatching { onMessage(msg ?: "") }
                return 0L
            }
        }
        val core = Libv2ray.newCoreController(handler)
        controller = core
        core.startLoop(json, fd)
    }

    /** Stops the running loop, if any, and forgets the controller. Never throws. */
    @JvmStatic
    fun stop() {
        val core = controller
        controller = null
        try {
            core?.stopLoop()
        } catch (_: Throwable) {
        }
    }

    @JvmStatic
    fun isRunning(): Boolean = runCatching { controller?.isRunning == true }.getOrDefault(false)

    @JvmStatic
    fun clearSession() {
        sessionUplink = 0L
        sessionDownlink = 0L
        lastUplink = 0L
        lastDownlink = 0L
    }

    /** Session totals (up, down); each call adds the deltas the core counted since the last query. */
    @JvmStatic
    fun traffic(): Pair<Long, Long> {
        val core = controller
        if (core != null) {
            val up = runCatching { core.queryStats(OUTBOUND_TAG, "uplink") }.getOrDefault(0L).coerceAtLeast(0L)
            val down = runCatching { core.queryStats(OUTBOUND_TAG, "downlink") }.getOrDefault(0L).coerceAtLeast(0L)
            lastUplink = up
            lastDownlink = down
            sessionUplink += up
            sessionDownlink += down
        }
        return sessionUplink to sessionDownlink
    }

    @JvmStatic
    fun formatBytes(bytes: Long): String {
        val v = bytes.coerceAtLeast(0L)
        if (v < 1024L) return "$v Б"
        val units = listOf("КБ", "МБ", "ГБ", "ТБ")
        var size = v / 1024.0
        var i = 0
        while (size >= 1024.0 && i < units.size - 1) {
            size /= 1024.0
            i++
        }
        return String.format(Locale.US, "%.1f %s", size, units[i])
    }

    /** Delay in ms through the config's first outbound, or a negative value on failure. */
    @JvmStatic
    fun measureDelay(config: String): Long = Libv2ray.measureOutboundDelay(config, DELAY_TEST_URL)
}
