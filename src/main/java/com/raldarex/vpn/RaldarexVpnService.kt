/*
 * Runs the device VPN as a foreground VpnService: it opens a TUN interface, hands its descriptor
 * to XrayCore with the saved tunnel JSON, and keeps the link up while Prefs says the user wants
 * it. Starts arrive through onStartCommand and run startTunnel, startTunnelCore and
 * finishRecoverOk on worker threads, and finishRecoverOk arms the watchers on the main-looper
 * Handler and a default-network callback. Failures and network changes all go through
 * beginRecover, which tries a core-only restart, a latency-ranked switch to another pool node, or
 * a subscription refresh, then retries with backoff. The volatile flags starting, recovering and
 * stopping are shared across threads and gate every entry point.
 */
package com.raldarex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import app.vpn.DnsResolver as DnsCache
import app.vpn.NetworkProbeTask as FaceWatch
import app.vpn.VlessNode as Node
import app.vpn.NodeRanker as NodePicker
import app.vpn.SubscriptionManager as Prefs
import app.vpn.DeviceSecurePrefs as SecureStore
import core.SubscriptionException
import app.vpn.VpnWatchdog as TrafficWatch
import app.vpn.UnderlayNetworkCallback as UnderlayCallback
import tools.VpnTools as UnmeteredJobs
import app.vpn.UpdateWatch
import app.vpn.NetChangeRecoverTask as ValidatedPoll
import app.vpn.XrayManager as XrayCore
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import tools.VpnTools

/**
 * One instance owns the TUN descriptor and the recovery state, while XrayCore is a singleton
 * locked with synchronized(XrayCore), so the core's running state can outlive a service instance,
 * which onDestroy relies on.
 */
class RaldarexVpnService : VpnService() {
    /**
     * TUN descriptor from establishTun. Null means no interface, and onStartCommand,
     * noteUnderlayCapsBody and the debounced network-change runnable all read null as not
     * connected.
     */
    @JvmField
    var tun: ParcelFileDescriptor? = null
    /**
     * All watchers, retries and debounced network work are posted on this main-looper Handler, so
     * stopVpn and onDestroy can drop every pending callback with one
     * removeCallbacksAndMessages(null).
     */
    @JvmField
    val clock = Handler(Looper.getMainLooper())

    /**
     * True while a start runs. startTunnel and onStartCommand return early while it is set, so two
     * starts never overlap.
     */
    @Volatile var starting = false
    /**
     * Set by beginRecover and cleared by finishRecoverOk, the recovery error handler or an
     * abandoned recovery. While it is true, beginRecover rejects any new recovery request.
     */
    @JvmField
    @Volatile var recovering = false
    /**
     * Set only by stopVpn. It is cleared by a new start, a user endpoint switch and onDestroy
     * while the VPN is still wanted. Recovery threads check it after each sleep and before each
     * rebuild, and abandon their work when it is set.
     */
    @JvmField
    @Volatile var stopping = false
    /**
     * Counts recovery runs since the last success. It picks the branch in beginRecover, where 1 is
     * the cheap try, and scales the retry delay. It is reset by finishRecoverOk, a user stop, a
     * revoke and a fresh start.
     */
    private var recoverAttempts = 0
    /**
     * Delay before the next face probe. finishRecoverOk stores here the same value it posts
     * faceWatch with.
     */
    @Volatile private var nextFaceProbeDelayMs = FACE_PROBE_FIRST_MS
    @Volatile var faceFailStreak = 0
    /**
     * Counts recoveries caused by an underlay change on a TCP pool. applyPickedFace and the storm
     * pause reset it, and beginRecover prefers a spare node once it exceeds
     * FACE_SOFT_BEFORE_ROTATE.
     */
    @Volatile var faceSoftFails = 0
    /**
     * Incremented on every applied pick. beginRecover prefers a spare node only while it is below
     * FACE_SWITCH_MAX_BURST.
     */
    @Volatile var faceSwitchCount = 0
    /**
     * elapsedRealtime until which underlay-triggered recoveries only re-arm the face probe. It is
     * set by noteSoftRecoverStorm.
     */
    @JvmField
    @Volatile var stormPauseUntil = 0L
    /**
     * Timestamps of soft recoveries that fall inside the last FACE_SOFT_STORM_WINDOW_MS, oldest
     * first.
     */
    val softRecoverAt = ArrayDeque<Long>()
    /**
     * Time of the last applied pick. Zero means never, and beginRecover treats that as an
     * unlimited gap.
     */
    @Volatile private var lastFaceSwitchAt = 0L
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Pending debounced runnable from scheduleNetChangeRecover, kept so that a newer change or
     * unregisterUnderlayWatch can cancel it.
     */
    private var pendingNetRecover: Runnable? = null
    private var validatedPoll: Runnable? = null
    /**
     * Transport code of the adopted underlying network: 1 is Wi-Fi, 2 cellular, 3 Ethernet and 0
     * other. It is -1 when unknown, and every callback registration resets it to -1.
     */
    private var lastUnderlayTransport = -1
    /**
     * Transport in force just before the last network-change recovery. handleNetChangeRecover
     * compares it with lastUnderlayTransport to detect a Wi-Fi/cellular swap.
     */
    private var lastUnderlayTransportBeforeRecover = -1
    /**
     * A transport that was seen but not yet validated and is waiting on ValidatedPoll. It is -1
     * when there is none.
     */
    @JvmField
    var pendingTransport = -1
    /**
     * Together with lastRecoverAt, this is passed to VpnTools.decideUnderlay on every network
     * report.
     */
    private var lastNetChangeAt = 0L
    private var lastRecoverAt = 0L
    /**
     * Elapsed time of the last subscription fetch, used to throttle unforced refreshes to one per
     * SUB_REFRESH_MIN_MS.
     */
    private var lastSubRefreshAt = 0L
    private var lastTrafficAt = 0L
    private var lastTrafficSum = 0L
    var lastNoticeAt = 0L
    var lastNoticeTraffic = ""
    private var wakeLock: PowerManager.WakeLock? = null
    /** The latest recovery thread; a user's endpoint switch waits for it to end. */
    @Volatile private var recoverThread: Thread? = null
    /**
     * Tunnel JSON the core was last launched with. onStartCommand compares the saved JSON to it to
     * tell a user endpoint change from a repeated start. It starts empty and stopVpn empties it
     * again.
     */
    @Volatile private var lastTunnelJson: String = ""
    private var lastPoolRefreshAt = 0L
    /**
     * The three watchers are Runnables built with this service and posted on clock.
     * finishRecoverOk, startTunnelSync and beginRecover post and remove them.
     */
    private val watch = TrafficWatch(this)
    private val updateWatch = UpdateWatch(this)
    private val faceWatch = FaceWatch(this)

    /**
     * When the task is swiped away while a tunnel is both wanted and saved, the service restarts
     * itself. From Android O a background start must use startForegroundService, and any failure
     * to start is swallowed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (Prefs.isWanted(this) && !Prefs.tunnelJson(this).isBlank()) {
            val i = Intent(applicationContext, RaldarexVpnService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i)
                } else {
                    startService(i)
                }
            } catch (_: Throwable) {
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Every path calls startForeground first, because a service launched with
     * startForegroundService must promote itself promptly. The notification shows traffic only
     * when the core already runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val title = statusTitle()
            val body = if (XrayCore.isRunning()) statusTraffic() else "Подключается…"
            startForeground(1, notice(title, body))
        } catch (_: Throwable) {
        }
        val action = intent?.action
        // The saved tunnel_unhealthy flag is passed on as underlayChanged, so an outside recover
        // request after a marked failure counts as a soft face failure. Without a cached
        // subscription the request does nothing but still returns sticky.
        if (action == ACTION_RECOVER) {
            if (Prefs.isWanted(this) && !Prefs.subscriptionCache(this).isBlank()) {
                val underlayChanged = Prefs.prefs(this).getBoolean("tunnel_unhealthy", false)
                beginRecover("Восстанавливаю соединение", underlayChanged = underlayChanged)
            }
            return START_STICKY
        }
        // This is the notification's disconnect action. Clearing the wanted flag first keeps
        // onTaskRemoved and onDestroy from starting the service again.
        if (action == ACTION_STOP) {
            Prefs.setWanted(this, false)
            recoverAttempts = 0
            stopVpn()
            return START_NOT_STICKY
        }
        val json = Prefs.tunnelJson(this)
        if (json.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // With the tunnel marked wanted before the start, a later start failure goes to
        // beginRecover instead of stopVpn.
        Prefs.setWanted(this, true)
        acquireWakeLock()
        VpnTools.scheduleKeepAlive(this)
        // lastTunnelJson is empty in a fresh instance. A service recreated while XrayCore still
        // runs therefore also takes the switch path and rebuilds on its own new TUN.
        val endpointChanged = !json.isBlank() && json != lastTunnelJson
        if (endpointChanged) {
            if (starting || recovering || XrayCore.isRunning() || tun != null) {
                applyUserEndpointSwitch(json)
                return START_STICKY
            }
        }
        // A repeated start intent while a start, a recovery or a running core exists is a no-op
        // that stays sticky.
        if (!starting && !recovering && !XrayCore.isRunning()) {
            recoverAttempts = 0
            startTunnel(json, allowSubscriptionRecover = true)
        }
        return START_STICKY
    }

    /**
     * Creates one partial wake lock on first use and reuses it. It is not reference counted, so
     * one release undoes any number of acquires. It is acquired without a timeout and stays held
     * until stopVpn or onDestroy releases it.
     */
    private fun acquireWakeLock() {
        val held = wakeLock
        if (held != null && held.isHeld) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        val lock = wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raldarex:vpn").also {
            it.setReferenceCounted(false)
            wakeLock = it
        }
        try {
            lock.acquire()
        } catch (_: Throwable) {
        }
    }

    private fun releaseWakeLock() {
        try {
            val lock = wakeLock
            if (lock != null && lock.isHeld) {
                wakeLock?.release()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Forces a switch to a newly chosen endpoint even in the middle of a start or recovery. It
     * clears the flags outright, so a running recovery gives up, and removes the watchers so they
     * cannot start a recovery during the teardown; its thread waits for that recovery to end.
     * lastTunnelJson changes only after the new tunnel started. On failure, the wanted flag
     * decides between beginRecover and a full stop.
     */
    private fun applyUserEndpointSwitch(json: String) {
        recovering = false
        starting = false
        stopping = false
        recoverAttempts = 0
        faceFailStreak = 0
        faceSoftFails = 0
        clock.removeCallbacks(watch)
        clock.removeCallbacks(faceWatch)
        startForeground(1, notice(statusTitle(), "Переключение сервера…"))
        emitDetail("Переключение сервера…")
        Thread({
            try {
                // A recovery still running sees recovering cleared and gives up; it ends before
                // this tunnel is built, so the two never tear down and start at once.
                recoverThread?.join()
                tearAndStartTunnel(json, true)
                lastTunnelJson = json
                finishRecoverOk()
            } catch (e: Exception) {
                val message = e.message?.takeIf { !it.isBlank() }
                    ?: e.javaClass.simpleName + ": ошибка переключения"
                if (Prefs.isWanted(this)) {
                    beginRecover(message)
                } else {
                    broadcastError(message)
                    stopVpn()
                }
            }
        }, "raldarex-switch-ep").start()
    }

    /**
     * Single entry point for recovery. It returns at once during another recovery or a stop, or
     * when the VPN is no longer wanted. The worker thread picks one path. forceRebind on attempt 1
     * goes to handleNetChangeRecover. Otherwise attempt 1 tries a core-only restart and then a
     * full rebuild. A pool switch runs when a spare is preferred, on attempt 2 or later after an
     * underlay change, or on forceRebind. Anything else refreshes the subscription and rebuilds.
     */
    fun beginRecover(reason: String, underlayChanged: Boolean = false, forceRebind: Boolean = false) {
        if (recovering || stopping) return
        if (!Prefs.isWanted(this)) return
        val now = SystemClock.elapsedRealtime()
        // During a soft-failure storm pause, only re-arm the face probe.
        if (stormPauseUntil > now && underlayChanged && !forceRebind) {
            val left = stormPauseUntil - now
            // Waits the smaller of FACE_PROBE_MS and the time left in the pause. With 50 s left
            // the probe runs after 18 s, and with 7 s left after 7 s.
            clock.postDelayed(faceWatch, if (left > FACE_PROBE_MS) FACE_PROBE_MS else left)
            return
        }
        // recovering is set on the calling thread before the worker starts, so a call that races
        // in is rejected by the guard above.
        recovering = true
        lastRecoverAt = SystemClock.elapsedRealtime()
        faceFailStreak = 0
        // The watchers are removed so they cannot start another recovery while this one tears the
        // tunnel down. finishRecoverOk posts them again.
        clock.removeCallbacks(watch)
        clock.removeCallbacks(faceWatch)
        starting = false
        Thread {
            try {
                recoverAttempts++
                val attempt = recoverAttempts
                val pool = Prefs.nodes(this)
                // A pool counts only when pooling is enabled and holds at least two nodes.
                val hasPool = Prefs.poolEnabled(this) && pool.size > 1
                // usingDirect means the selected node is UDP-based. An empty or unparsable
                // selection counts as TCP.
                val usingDirect = runCatching { VpnTools.isUdp(VpnTools.parseNode(Prefs.selectedRaw(this))) }.getOrDefault(false)

                // Only underlay-triggered recoveries on a TCP pool count as soft failures, and
                // each one also feeds the storm detector, which may start a pause.
                if (underlayChanged && hasPool && !usingDirect) {
                    faceSoftFails++
                    noteSoftRecoverStorm()
                }

                val sinceFaceSwitch = if (lastFaceSwitchAt > 0) SystemClock.elapsedRealtime() - lastFaceSwitchAt else -1L
                // With FACE_SOFT_BEFORE_ROTATE at 1, the second soft failure (faceSoftFails 2)
                // prefers a spare node. This holds only if fewer than 3 switches have happened and
                // the last was at least 60 s ago or never.
                val preferSpareByFaceFails = underlayChanged &&
                    hasPool &&
                    !usingDirect &&
                    faceSoftFails > FACE_SOFT_BEFORE_ROTATE &&
                    faceSwitchCount < FACE_SWITCH_MAX_BURST && (sinceFaceSwitch < 0 || sinceFaceSwitch >= FACE_SWITCH_MIN_GAP_MS)
                // forceRebind cancels the spare-first preference. Its attempt 1 goes to
                // handleNetChangeRecover, and later attempts reach the pool branch through
                // forceRebind itself.
                val firstTryLatencyThenSub = !forceRebind && preferSpareByFaceFails
                if (forceRebind && attempt == 1) {
                    val transport = VpnTools.underlayLabel(this)
                    val underlay = if (transport.isBlank()) "Нет связи" else transport
                    handleNetChangeRecover(reason, underlay, hasPool, pool)
                    return@Thread
                }
                val statusLine = "Переподключаюсь…"
                // The cheap first try restarts only the core on the existing TUN and waits 600 ms.
                // It keeps the result if a probe through the local SOCKS port passes, and
                // otherwise rebuilds the TUN as well.
                if (!firstTryLatencyThenSub && attempt == 1) {
                    emitDetail("$reason · переподключаюсь…")
                    startForeground(1, notice(statusTitle(), "Переподключаюсь…"))
                    val json = Prefs.tunnelJson(this)
                    if (json.isBlank()) throw IllegalStateException("Нет ключа")
                    if (softRestartKeepingTun(json)) {
                        Thread.sleep(600)
                        // A stop or disconnect during the sleep ends the recovery quietly, without
                        // touching the tunnel.
                        if (stopping || !Prefs.isWanted(this)) {
                            recovering = false
                            return@Thread
                        }
                        if (probeTunnelAlive()) {
                            finishRecoverOk()
                            return@Thread
                        }
                    }
                    rebuildTunnel(json, true)
                    return@Thread
                }
                // The pool branch needs a TCP selection and a real pool. It is entered on the
                // spare-first try, from attempt 2 onward after an underlay change, or for
                // forceRebind from attempt 2 onward.
                if (!usingDirect && hasPool && (firstTryLatencyThenSub || (attempt >= 2 && underlayChanged) || forceRebind)) {
                    emitDetail(if (forceRebind) "$reason · быстрый…" else "$reason · ищу быстрый сервер…")
                    startForeground(1, notice(statusTitle(), if (forceRebind) "Быстрый…" else "Ищу быстрый сервер…"))
                    // The refresh is forced on the spare-first try, on attempt 2 and on
                    // forceRebind, and throttled otherwise. It can throw expiry or access errors,
                    // which the catch below treats as fatal.
                    val subscriptionAttempted = refreshSubscriptionIfPossible(firstTryLatencyThenSub || attempt == 2 || forceRebind)
                    // The core is stopped first because applyLatencyFailover confirms candidates
                    // with real delay probes only while XrayCore is not running.
                    runCatching {
                        XrayCore.stop()
                    }
                    Thread.sleep(350)
                    val oldSelectedRaw = Prefs.selectedRaw(this)
                    // The node in use is captured now, because applyLatencyFailover replaces the
                    // selection.
                    val victimForBlock = Prefs.nodes(this).firstOrNull { it.raw == oldSelectedRaw }

                    applyLatencyFailover(reason, usingDirect = false, forceRebind = forceRebind, muteVictim = !forceRebind)
                    if (recoveryAbandoned()) return@Thread

                    val finalRaw = Prefs.selectedRaw(this)
                    // The old node is blocked only if a different node was picked, the old one is
                    // TCP and this is not a forceRebind run.
                    if (!forceRebind && victimForBlock != null && !finalRaw.isBlank() && finalRaw != oldSelectedRaw && !VpnTools.isUdp(victimForBlock)) {
                        Prefs.blockNode(this, victimForBlock)
                    }

                    val json = Prefs.tunnelJson(this)
                    if (json.isBlank()) { throw IllegalStateException("Нет ключа после обновления подписки") }
                    emitDetail(if (subscriptionAttempted) "Подписка обновлена · подключаюсь…" else statusLine)
                    // A forceRebind rebuild arms the first face probe after 2 s instead of 12 s.
                    rebuildTunnel(json, true, if (forceRebind) 2000L else 12000L)
                    return@Thread
                }
                emitDetail("$reason · обновляю подписку…")
                startForeground(1, notice(statusTitle(), "Обновляю подписку…"))
                // This point is reached only from attempt 2 onward, since every attempt-1 path
                // returns above, so the refresh here is always forced.
                val subscriptionAttempted = refreshSubscriptionIfPossible(attempt >= 2)
                val json = Prefs.tunnelJson(this)
                if (json.isBlank()) throw IllegalStateException("Нет ключа после обновления подписки")
                emitDetail(if (subscriptionAttempted) "Подписка обновлена · подключаюсь…" else statusLine)
                rebuildTunnel(json, true)
            } catch (e: Exception) {
                // Any failure leaves the tunnel marked unhealthy, so a later ACTION_RECOVER treats
                // it as an underlay change.
                recovering = false
                Prefs.setTunnelUnhealthy(this, true)
                val message = e.message?.takeIf { !it.isBlank() } ?: "Не удалось восстановить связь"
                // The messages matched below mean a retry cannot help: VPN consent lost (from
                // tearAndStartTunnel), an expired or exhausted subscription, suspended access
                // (from refreshSubscriptionIfPossible), and account or device-binding errors. They
                // stop the VPN and clear the wanted flag, so rewording any of those exception
                // texts changes this classification.
                if (!Prefs.isWanted(this)) {
                    broadcastError(message)
                    stopVpn()
                } else if (
                    message.contains("разрешить vpn", ignoreCase = true) ||
                    message.contains("истекла", ignoreCase = true) ||
                    message.contains("закончился трафик", ignoreCase = true) ||
                        message.contains("приостановлен", ignoreCase = true) ||
                    message.contains("доступ приостановлен", ignoreCase = true) ||
                    message.contains("корзин", ignoreCase = true) ||
                    message.contains("trashed", ignoreCase = true) ||
                        message.contains("device_no_account", ignoreCase = true) ||
                        message.contains("лимит устройств", ignoreCase = true) ||
                        message.contains("device_limit", ignoreCase = true) ||
                        message.contains("device_required", ignoreCase = true) ||
                        message.contains("device_not_bound", ignoreCase = true) ||
                        message.contains("устройство не привязано", ignoreCase = true) ||
                        message.contains("идентификатор устройства", ignoreCase = true)
                ) {
                    broadcastError(message)
                    Prefs.setWanted(this, false)
                    stopVpn()
                } else {
                    // The delay grows by 4 s per attempt and is capped at 16 s. Attempt 1 waits 4
                    // s, attempt 3 waits 12 s, and attempt 5 or later waits 16 s. The retry keeps
                    // the original flags, and recoverAttempts keeps counting, so it enters the
                    // later-attempt branches.
                    val delay = (4000L * maxOf(1, recoverAttempts)).coerceIn(4000L, 16000L)
                    emitDetail("$message · повтор через ${delay / 1000} с")
                    clock.postDelayed({ beginRecover("Повторное подключение", underlayChanged, forceRebind) }, delay)
                }
            }
        }.apply { name = "raldarex-recover"; recoverThread = this }.start()
    }

    /**
     * Runs on the recovery thread after a debounced network change. A UDP node gets two full
     * rebuilds with probes, then a TCP pool node if auto-failover allows. A TCP node without a
     * Wi-Fi/cellular swap restarts in place. A swap first tries a core-only restart, then
     * refreshes the subscription and picks by latency. If the final probe fails, every path makes
     * one more pool pick and rebuild, then throws to beginRecover's retry logic.
     */
    private fun handleNetChangeRecover(reason: String, underlay: String, hasPool: Boolean, pool: List<Node>) {
        val udpNow = runCatching { VpnTools.isUdp(VpnTools.parseNode(Prefs.selectedRaw(this))) }.getOrDefault(false)
        // before is -1 when no transport was adopted before the change, and that rules out a swap.
        val before = lastUnderlayTransportBeforeRecover
        val after = lastUnderlayTransport
        // Switch between Wi-Fi (1) and cellular (2) on a TCP pool.
        val wifiCellSwap = !udpNow && hasPool && before >= 0 && after > 0 && before != after &&
            setOf(1, 2).let { it.contains(before) && it.contains(after) }
        // The underlying network is pinned to the new default before reconnecting. The unhealthy
        // mark makes an interrupted run come back as an underlay failure.
        bindUnderlyingNetworks()
        Prefs.setTunnelUnhealthy(this, true)
        if (udpNow) {
            emitDetail("Смена сети · $underlay · переподключаюсь…")
            startForeground(1, notice(statusTitle(), "Смена сети · $underlay…"))
            val json = Prefs.tunnelJson(this)
            if (json.isBlank()) throw IllegalStateException("Нет ключа")
            // UDP nodes cannot use the core-only restart, because softRestartKeepingTun refuses
            // them, so both tries rebuild the whole TUN.
            tearAndStartTunnel(json, false)
            Thread.sleep(1200)
            if (stopping || !Prefs.isWanted(this)) {
                recovering = false
                return
            }
            if (probeTunnelAlive()) {
                finishRecoverOk(2000L)
                return
            }
            tearAndStartTunnel(json, false)
            Thread.sleep(1000)
            if (stopping || !Prefs.isWanted(this)) {
                recovering = false
                return
            }
            if (probeTunnelAlive()) {
                finishRecoverOk(2000L)
                return
            }
            Prefs.setTunnelUnhealthy(this, true)
            // Falling back needs a pool, auto-failover and at least one TCP node in the pool.
            // Without them the failure goes to beginRecover's retry.
            if (!(hasPool && Prefs.autoFailover(this) && pool.any { !VpnTools.isUdp(it) })) {
                throw IllegalStateException("UDP-туннель не отвечает после смены сети")
            }
            emitDetail("Смена сети · $underlay · запасной TCP…")
            startForeground(1, notice(statusTitle(), "Смена сети · запасной…"))
            runCatching { XrayCore.stop() }
            Thread.sleep(350)
            // With muteVictim false, nodes that fail the delay probe during this pick are not
            // blocked.
            applyLatencyFailover(reason, usingDirect = false, forceRebind = true, muteVictim = false)
            val fallbackJson = Prefs.tunnelJson(this)
            if (fallbackJson.isBlank()) throw IllegalStateException("Нет ключа после смены сети")
            if (recoveryAbandoned()) return
            tearAndStartTunnel(fallbackJson, false)
            Thread.sleep(900)
            if (stopping || !Prefs.isWanted(this)) {
                recovering = false
                return
            }
            if (!probeTunnelAlive()) throw IllegalStateException("Канал не отвечает после смены сети")
            finishRecoverOk(2000L)
            return
        }
        if (!wifiCellSwap) {
            emitDetail("Смена сети · $underlay · переподключаюсь…")
            startForeground(1, notice(statusTitle(), "Смена сети · $underlay…"))
            val json = Prefs.tunnelJson(this)
            if (json.isBlank()) throw IllegalStateException("Нет ключа")
            // If the in-place core restart cannot run or fails, the TUN is rebuilt as well.
            if (!softRestartKeepingTun(json)) {
                tearAndStartTunnel(json, false)
            }
        } else {
            emitDetail("Смена сети · $underlay · быстрый…")
            startForeground(1, notice(statusTitle(), "Смена сети · $underlay · быстрый…"))
            val json = Prefs.tunnelJson(this)
            // On a swap, the core-only restart gets 700 ms and one probe before the node is
            // re-picked.
            if (!json.isBlank() && softRestartKeepingTun(json)) {
                Thread.sleep(700)
                if (stopping || !Prefs.isWanted(this)) {
                    recovering = false
                    return
                }
                if (probeTunnelAlive()) {
                    finishRecoverOk(2000L)
                    return
                }
            }
            // A swap always forces a subscription refresh before picking a node. Its exceptions
            // reach beginRecover's catch.
            refreshSubscriptionIfPossible(true)
            runCatching { XrayCore.stop() }
            Thread.sleep(400)
            applyLatencyFailover(reason, usingDirect = false, forceRebind = true, muteVictim = false)
            val failoverJson = Prefs.tunnelJson(this)
            if (failoverJson.isBlank()) throw IllegalStateException("Нет ключа после failover")
            if (recoveryAbandoned()) return
            tearAndStartTunnel(failoverJson, false)
        }
        // Shared tail for both TCP paths: wait 900 ms and probe. If the probe fails, make one more
        // pick when a pool exists and rebuild with a final probe.
        Thread.sleep(900)
        if (stopping || !Prefs.isWanted(this)) {
            recovering = false
            return
        }
        if (probeTunnelAlive()) {
            finishRecoverOk(2000L)
            return
        }
        Prefs.setTunnelUnhealthy(this, true)
        if (hasPool) {
            emitDetail("Смена сети · $underlay · другой…")
            startForeground(1, notice(statusTitle(), "Смена сети · другой…"))
            runCatching { XrayCore.stop() }
            Thread.sleep(350)
            applyLatencyFailover(reason, usingDirect = false, forceRebind = true, muteVictim = false)
        }
        val json = Prefs.tunnelJson(this)
        if (json.isBlank()) throw IllegalStateException("Нет ключа после смены сети")
        if (recoveryAbandoned()) return
        tearAndStartTunnel(json, false)
        Thread.sleep(800)
        if (stopping || !Prefs.isWanted(this)) {
            recovering = false
            return
        }
        if (!probeTunnelAlive()) throw IllegalStateException("Канал не отвечает после смены сети")
        finishRecoverOk(2000L)
    }

    /**
     * Chooses a node and applies it through applyPickedFace. The first branch (not direct, not
     * forced) keeps a recent pick. Otherwise it ranks up to 8 other TCP endpoints by quick latency
     * and, with the core stopped, confirms them with real XrayCore delay probes. The forced or
     * direct branch needs a stopped core and probes unblocked TCP nodes, falling back to
     * fallbackPick. It returns true when a pick was applied.
     */
    private fun applyLatencyFailover(
        label: String,
        usingDirect: Boolean = false,
        forceRebind: Boolean = false,
        muteVictim: Boolean = true,
    ): Boolean {
        val pool = Prefs.nodes(this)
        if (pool.isEmpty()) return false

        // Host part of the channel endpoint. It is compared with the chosen node's host to label
        // the status text.
        val current = Prefs.channelEndpoint(this).substringBefore(":").trim()
        val coreRunning = XrayCore.isRunning()
        val selected = Prefs.selectedRaw(this)
        var suffix = ""
        val pick: Pair<Node, Long>? = run {
            if (!usingDirect && !forceRebind) {
                val raw = selected.trim()
                val victim = Prefs.nodes(this).firstOrNull { it.raw == raw }
                if (victim != null) {
                    val now = SystemClock.elapsedRealtime()
                    // A node picked moments ago stays while it is not blocked.
                    if ((now - Prefs.lastPickAt < 20000L || raw == Prefs.lastPickRaw && now - Prefs.lastPickRawAt < 45000L) &&
                        !Prefs.isBlocked(this, victim)
                    ) {
                        // For example, a node picked 10 s ago, or the same raw link picked 30 s
                        // ago, is kept. Its latency is the cached value, or -1 when none is known.
                        return@run victim to (Prefs.cachedLatency(this, victim) ?: -1L)
                    }
                }
                // The current node gets a negative route record before a replacement is searched
                // for.
                if (victim != null) {
                    Prefs.rememberRoute(this, victim.host, NodePicker.keyOf(victim), false)
                }
                if (!Prefs.autoFailover(this)) return@run null
                val unblocked = Prefs.nodes(this).filter { !Prefs.isBlocked(this, it) }
                // If every node is blocked, the blocks are ignored rather than leaving no
                // candidates.
                val usable = if (unblocked.isEmpty()) Prefs.nodes(this) else unblocked
                val candidates: List<Node> = when {
                    usable.isEmpty() -> emptyList()
                    usable.size == 1 -> usable
                    else -> {
                        val anchorRaw = raw.trim()
                        val anchor = usable.firstOrNull { it.raw == anchorRaw }
                        // Candidates follow pool order starting from the current node. If rotation
                        // yields nothing, the code uses NodePicker.order minus the current and
                        // blocked nodes.
                        val rotated = NodePicker.rotateFrom(usable, anchor ?: usable.first()) { Prefs.isBlocked(this, it) }
                        if (rotated.isEmpty()) {
                            Prefs.nodes(this).sortedWith(NodePicker.order)
                                .filter { it.raw != anchorRaw && !Prefs.isBlocked(this, it) }
                        } else {
                            rotated
                        }
                    }
                }
                // The batch excludes the current node and UDP nodes, keeps one node per endpoint
                // key, and stops at 8 so the measuring time stays bounded.
                val batch = candidates
                    .filter { it.raw != raw }
                    .filter { !VpnTools.isUdp(it) }
                    .distinctBy { Prefs.endpointKey(it) }
                    .take(8)
                if (batch.isEmpty()) {
                    // With nothing else to try, it stays on the current node if that node is TCP,
                    // with unknown latency.
                    return@run Prefs.findNode(this, raw)?.takeIf { !VpnTools.isUdp(it) }?.let { it to -1L }
                }
                val fromHost = victim?.host?.trim()?.lowercase() ?: ""
                val measured = Prefs.measureLatencies(this, batch)
                for ((node, ms) in measured) {
                    Prefs.storeLatency(this, node, ms)
                }
                // Negative latencies mean no answer and are dropped, and the rest sort ascending.
                // For example, [A 120, B -1, C 80] ranks C and then A.
                val ranked = measured.filter { it.second >= 0L }.sortedWith(compareBy<Pair<Node, Long>> { it.second })
                if (ranked.isEmpty()) {
                    val fallback = Prefs.findNode(this, raw) ?: batch.firstOrNull()
                    return@run fallback?.let { it to -1L }
                }
                // With the core running, no delay probe is made, and the fastest quick-check
                // answer is taken as it is.
                if (coreRunning || XrayCore.isRunning()) {
                    val best = ranked.first()
                    Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                    Prefs.markAlive(this, best.first, best.second)
                    Prefs.noteSwitch(fromHost, this, best.first)
                    return@run best
                }
                runCatching { XrayCore.prepare(this) }
                // With the core stopped, candidates are checked with a real delay probe.
                val probed = ranked.take(6)
                // The first of up to 6 ranked nodes that answers the delay probe wins. With
                // muteVictim, each node that fails is blocked.
                for ((node, _) in probed) {
                    val ms = runCatching { XrayCore.measureDelay(VpnTools.probeConfig(node)) }.getOrDefault(-1L)
                    if (ms >= 0L) {
                        Prefs.markAlive(this, node, ms)
                        Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                        Prefs.noteSwitch(fromHost, this, node)
                        return@run node to ms
                    }
                    if (muteVictim) {
                        Prefs.blockNode(this, node)
                    }
                }
                // The first ranked node after the probed six, if there is one, is taken untested
                // with unknown latency. For example, 8 ranked nodes whose 6 probes all fail yield
                // the seventh.
                val next = ranked.drop(probed.size).firstOrNull()
                if (next != null) {
                    Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                    Prefs.markAlive(this, next.first, next.second)
                    Prefs.noteSwitch(fromHost, this, next.first)
                    return@run next.first to -1L
                }
                // Without muteVictim, the fastest quick-check node is used even though its delay
                // probe failed.
                if (!muteVictim) {
                    val best = ranked.first()
                    Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                    Prefs.markAlive(this, best.first, best.second)
                    Prefs.noteSwitch(fromHost, this, best.first)
                    return@run best.first to -1L
                }
                // Otherwise the current node stays if it is TCP and not blocked, and if not, no
                // pick is made.
                val stay = Prefs.findNode(this, raw)
                    ?.takeIf { !VpnTools.isUdp(it) && !Prefs.isBlocked(this, it) }
                    ?: return@run null
                Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                Prefs.noteSwitch(fromHost, this, stay)
                return@run stay to -1L
            }
            // This branch works only with the core stopped. If the core still runs, no pick is
            // made.
            if (XrayCore.isRunning()) return@run null
            if (!Prefs.autoFailover(this)) return@run Prefs.fallbackPick(this)
            runCatching { XrayCore.prepare(this) }
            val raw = selected.trim()
            val victim = Prefs.nodes(this).firstOrNull { it.raw == raw }
            val fresh = VpnTools.copyNodes(Prefs.nodes(this))
                .filter { !VpnTools.isUdp(it) }
                .filter { !Prefs.isBlocked(this, it) }
            // If every TCP node is blocked, the blocks are ignored here too.
            val usable = if (fresh.isEmpty()) Prefs.nodes(this).filter { !VpnTools.isUdp(it) } else fresh
            val batch = usable.distinctBy { Prefs.endpointKey(it) }.take(8)
            if (batch.isEmpty()) return@run Prefs.fallbackPick(this)
            val measured = Prefs.measureLatencies(this, batch)
            for ((node, ms) in measured) {
                Prefs.storeLatency(this, node, ms)
            }
            var ranked = measured.filter { it.second >= 0L }.sortedWith(compareBy<Pair<Node, Long>> { it.second })
            if (ranked.isEmpty()) {
                // Nothing answered the quick check: probe all in the default order.
                ranked = batch.sortedWith(NodePicker.order).map { it to 9999L }
            }
            for ((node, _) in ranked.take(6)) {
                val ms = runCatching { XrayCore.measureDelay(VpnTools.probeConfig(node)) }.getOrDefault(-1L)
                if (ms >= 0L) {
                    Prefs.markAlive(this, node, ms)
                    Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                    if (victim != null && node.raw != victim.raw) {
                        Prefs.rememberRoute(this, victim.host, NodePicker.keyOf(node), true)
                    }
                    return@run node to ms
                }
                if (muteVictim && !VpnTools.isUdp(node)) {
                    Prefs.blockNode(this, node)
                }
            }
            if (usingDirect) return@run Prefs.fallbackPick(this)
            // The 9999 placeholders fall outside this range. A list made only of placeholders
            // therefore falls through to the current node or fallbackPick.
            val best = ranked.firstOrNull { it.second in 0L until 9999L }
            if (best != null) {
                val node = best.first
                Prefs.markAlive(this, node, best.second)
                Prefs.setPoolTarget(this, Prefs.nodes(this).size.coerceAtLeast(1))
                if (victim != null && node.raw != victim.raw) {
                    Prefs.rememberRoute(this, victim.host, NodePicker.keyOf(node), true)
                }
                return@run best
            }
            return@run if (victim != null) victim to -1L else Prefs.fallbackPick(this)
        }
        // A recovery that a stop or a user's switch has ended leaves the selection alone.
        if (pick != null && recoveryAbandoned()) return false
        // Status text: if the pick's host matches the channel endpoint and its latency is known,
        // it is shown as the channel. A known latency alone shows it as fast, and -1 shows it as
        // another server without a number.
        if (pick != null) {
            val (node, ms) = pick
            applyPickedFace(node, ms, label)
            val viaChannel = node.host.equals(current, ignoreCase = true)
            // The name is cut to 40 characters, and a blank name falls back to the host.
            var name = node.name.take(40)
            if (name.isBlank()) {
                name = node.host
            }
            if (ms >= 0L) {
                suffix = " · $ms мс"
            }
            emitDetail(
                if (viaChannel && ms >= 0L) {
                    "Канал · $name$suffix · t.me"
                } else if (ms >= 0L) {
                    "Быстрый · $name$suffix · t.me"
                } else {
                    "Другой сервер · $name"
                },
            )
            return true
        }
        // Without a pick, success is reported only for a non-direct pool of at most one node.
        return !usingDirect && pool.size <= 1
    }

    /**
     * Saves the node as the selection with a tunnel JSON rebuilt from its raw link and the current
     * LAN, local-bypass and DNS settings, and records host:port as the channel endpoint. Callers
     * then read Prefs.tunnelJson to rebuild. It also resets the soft-failure count and stamps the
     * switch that beginRecover's burst and gap limits read.
     */
    private fun applyPickedFace(node: Node, ms: Long, label: String) {
        val pool = Prefs.nodes(this)
        val raw = node.raw
        val allowLan = Prefs.allowLan(this)
        val bypassLocal = Prefs.bypassLocal(this)
        val dns = Prefs.dnsServer(this)
        Prefs.saveSelection(
            this,
            raw,
            VpnTools.buildTunnelJson(VpnTools.parseNode(raw), allowLan, bypassLocal, dns),
            node.host + ":" + node.port,
            null,
        )
        Prefs.persistNodes(this, pool)
        if (ms >= 0L) Prefs.markAlive(this, node, ms)
        faceSoftFails = 0
        faceSwitchCount++
        lastFaceSwitchAt = SystemClock.elapsedRealtime()
        Prefs.setTunnelUnhealthy(this, false)
    }

    /**
     * Restarts only the core on the current TUN descriptor, so the interface and its routes stay
     * in place. It returns false without acting for UDP nodes or when there is no TUN, and false
     * on any exception. Otherwise it returns whether the core now reports running. Holding the
     * XrayCore lock keeps this stop-and-launch from interleaving with startTunnelCore or
     * statusTraffic.
     */
    private fun softRestartKeepingTun(json: String): Boolean {
        val direct = runCatching { VpnTools.isUdp(VpnTools.parseNode(Prefs.selectedRaw(this))) }.getOrDefault(false)
        if (direct) return false
        val fd = tun?.fd ?: return false
        return runCatching {
            XrayCore.prepare(this)
            val onMessage: (String) -> Unit = { message ->
                sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("detail", message))
            }
            // Restart only the core on the existing TUN descriptor.
            synchronized(XrayCore) {
                try {
                    XrayCore.controller?.stopLoop()
                } catch (_: Exception) {
                }
                XrayCore.controller = null
                XrayCore.clearSession()
                XrayCore.launch(json, fd, onMessage)
            }
            XrayCore.isRunning()
        }.getOrDefault(false)
    }

    /**
     * True when a stop, a disconnect or a user's endpoint switch has ended this recovery (they
     * clear recovering); the caller then leaves the tunnel and the selection alone.
     */
    private fun recoveryAbandoned(): Boolean {
        if (recovering && !stopping && Prefs.isWanted(this)) return false
        recovering = false
        return true
    }

    /**
     * Common success step for starts, rebuilds and recoveries. alive is the delay before the first
     * face probe: 12 s by default and 2 s after network-change rebuilds. The traffic watch is
     * posted immediately. Re-registering the network callback resets the tracked transport, so the
     * next callback report sets it again.
     */
    private fun finishRecoverOk(alive: Long = FACE_PROBE_FIRST_MS) {
        recoverAttempts = 0
        recovering = false
        Prefs.setTunnelUnhealthy(this, false)
        startForeground(1, notice(statusTitle(), statusTraffic()))
        emitState(true)
        clock.removeCallbacks(watch)
        clock.post(watch)
        clock.removeCallbacks(faceWatch)
        faceFailStreak = 0
        // Takes a traffic baseline so that proxyTrafficRecentlyMoving measures from this success.
        noteProxyTraffic()
        nextFaceProbeDelayMs = alive
        clock.postDelayed(faceWatch, alive)
        registerUnderlayWatch()
        bindUnderlyingNetworks()
    }

    /**
     * Throttled to once every 5 minutes. The timestamp is set before the thread runs, so a refresh
     * that aborts early still counts. The thread TCP-pings every TCP node, rebuilds the pool from
     * the saved working pool (or the pool itself when none is saved) and stores it when the order
     * changed. It starts a recovery when the selected node is a blocked member of the pool and
     * dropped out of the rebuilt list.
     */
    fun maybeRefreshWorkingPool() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastPoolRefreshAt < POOL_REFRESH_MS) return
        lastPoolRefreshAt = now
        Thread({
            if (stopping || recovering) return@Thread
            val pool = Prefs.nodes(this)
            for (node in VpnTools.copyNodes(pool)) {
                if (stopping || recovering) break
                if (!VpnTools.isUdp(node)) {
                    Prefs.storeLatency(this, node, Prefs.tcpPing(this, node.host, node.port))
                }
            }
            if (stopping || recovering) return@Thread
            val working = Prefs.workingPool(this)
            val rebuilt = VpnTools.mergePool(
                pool,
                if (working.isEmpty()) pool else working,
                { Prefs.isBlocked(this, it) },
                Prefs.strictPool(this),
                Prefs.autoFailover(this),
            )
            // Without a saved pool, a smaller rebuilt list is not stored.
            val shrunk = working.isEmpty() && rebuilt.size < pool.size
            if (rebuilt.isNotEmpty()) {
                val newRaws = rebuilt.map { it.raw }
                val oldRaws = pool.map { it.raw }
                if (newRaws != oldRaws && !shrunk) {
                    Prefs.saveWorkingPool(this, rebuilt)
                }
            }
            val selected = Prefs.selectedRaw(this)
            val kept: List<Node> = if (shrunk) pool else rebuilt
            if (kept.any { it.raw == selected }) return@Thread
            // A selection that is missing from the pool entirely, or present but not blocked,
            // leaves things as they are.
            if (pool.none { it.raw == selected && Prefs.isBlocked(this, it) }) return@Thread
            if (!stopping && !recovering && Prefs.poolEnabled(this)) {
                beginRecover("пул · мёртвый ключ", true, false)
            }
        }, "raldarex-pool-refresh").apply { isDaemon = true }.start()
    }

    /**
     * Records the time whenever the core's combined up and down byte total grows. A zero or
     * unchanged total leaves the timestamp alone, so lastTrafficAt marks the last observed
     * movement.
     */
    private fun noteProxyTraffic() {
        val traffic = runCatching { XrayCore.traffic() }.getOrDefault(0L to 0L)
        val sum = traffic.first + traffic.second

        if (sum <= 0L) return
        if (sum > lastTrafficSum) {
            lastTrafficSum = sum
            lastTrafficAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * For example, soft recoveries at 0, 60, 150 and 280 s all fall in the 300 s window, so the
     * fourth one starts a 120 s pause and clears the queue. A recovery at 400 s would first drop
     * the entries at 0 and 60 s.
     */
    private fun noteSoftRecoverStorm() {
        val now = SystemClock.elapsedRealtime()
        softRecoverAt.addLast(now)
        while (softRecoverAt.isNotEmpty()) {
            if (now - softRecoverAt.first() <= FACE_SOFT_STORM_WINDOW_MS) break
            softRecoverAt.removeFirst()
        }
        if (softRecoverAt.size >= FACE_SOFT_STORM_NEED) {
            softRecoverAt.clear()
            stormPauseUntil = now + FACE_SOFT_STORM_PAUSE_MS
            faceSoftFails = 0
            emitDetail("Пауза восстановления · 120 с")
        }
    }

    /**
     * True only if traffic grew within the last TRAFFIC_ALIVE_MS, which is 120 s.
     */
    private fun proxyTrafficRecentlyMoving(): Boolean {
        noteProxyTraffic()
        val at = lastTrafficAt
        val now = SystemClock.elapsedRealtime()
        return at > 0 && (now - at) < TRAFFIC_ALIVE_MS && lastTrafficSum > 0
    }

    /**
     * A passing probe also refreshes the traffic baseline. A failing probe still counts as alive
     * when traffic moved recently.
     */
    fun tunnelLikelyAlive(): Boolean {
        if (probeTunnelAlive()) {
            noteProxyTraffic()
            return true
        }
        return proxyTrafficRecentlyMoving()
    }

    /**
     * Tests only a TCP connect through the core's local SOCKS listener, to port 443 of each target
     * in turn with a 4 s timeout, and returns true on the first success. This shows that the core
     * relays connections, not that HTTP works.
     */
    private fun probeSocksTcp(): Boolean {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))
        for (target in FACE_SOCKS_TARGETS) {
            val ok = runCatching {
                Socket(proxy).use { socket ->
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(target, 443), 4000)
                }
                true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /**
     * Sends a GET to each probe URL through the local SOCKS port. Redirects are not followed, so
     * any 2xx or 3xx answer counts. The connect and read timeouts are 6 s each for UDP nodes and 5
     * s otherwise. The calls block on network I/O, so they must not run on the main thread.
     */
    private fun probeTunnelAlive(): Boolean {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))
        val udp = runCatching { VpnTools.isUdp(VpnTools.parseNode(Prefs.selectedRaw(this))) }.getOrDefault(false)
        val timeout = if (udp) 6000 else 5000
        var tried = 0
        for (url in FACE_PROBE_URLS) {
            val ok = runCatching {
                val connection = URL(url).openConnection(proxy) as HttpURLConnection
                connection.connectTimeout = timeout
                connection.readTimeout = timeout
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.requestMethod = "GET"
                try {
                    val code = connection.responseCode
                    code in 200..399 || code == 204
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
            if (ok) return true
            tried++
            // UDP nodes may block plain HTTP checks; fall back to a SOCKS TCP connect.
            if (udp && tried >= 2 && probeSocksTcp()) return true
        }
        // After all URLs fail, one more SOCKS connect decides. For UDP nodes it was already tried
        // after each failure from the second URL onward.
        return probeSocksTcp()
    }

    /**
     * Throws instead of returning for an expired subscription (expiresAt is compared in epoch
     * seconds), exhausted traffic or suspended access. These texts are the ones beginRecover
     * treats as fatal. It returns false for non-HTTP URLs or when throttled, and true after a
     * successful fetch and save.
     */
    private fun refreshSubscriptionIfPossible(force: Boolean = false): Boolean {
        val url = Prefs.subscriptionUrl(this).trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val expires = Prefs.expiresAt(this)
        if (expires > 0L && expires <= System.currentTimeMillis() / 1000) {
            throw IllegalStateException("Подписка истекла или закончился трафик")
        }
        val total = Prefs.prefs(this).getLong("total_bytes", 0L)
        val used = Prefs.prefs(this).getLong("used_bytes", 0L)
        if (total > 0L && used >= total) {
            throw IllegalStateException("Подписка истекла или закончился трафик")
        }
        if (!Prefs.accessActive(this)) {
            val reason = Prefs.accessMessage(this)
            throw IllegalStateException(if (reason.isBlank()) "Доступ приостановлен" else reason)
        }
        val now = SystemClock.elapsedRealtime()
        // Unforced refreshes wait 60 s after the last fetch, unless no subscription is cached.
        if (!force && now - lastSubRefreshAt < SUB_REFRESH_MIN_MS && !Prefs.subscriptionCache(this).isBlank()) {
            return false
        }
        // The timestamp is set before fetching, so a failed fetch also throttles the next unforced
        // try.
        lastSubRefreshAt = now
        val result = try {
            VpnTools.fetchSubscription(this, url)
        } catch (e: SubscriptionException) {
            // The error is saved for display and then rethrown, so beginRecover still sees it.
            Prefs.saveSubscriptionError(this, true, e.message ?: "", e.code, e.detail)
            throw e
        }
        val fetched: List<Node> = result.nodes.filterIsInstance<Node>()
        if (fetched.isEmpty()) {
            throw IllegalArgumentException("В подписке нет серверов")
        }
        val strict = Prefs.strictPool(this)
        val auto = Prefs.autoFailover(this)
        val pool = Prefs.nodes(this)
        // A forced refresh builds the pool from the fetched list alone. An unforced one merges the
        // fetched nodes into the current pool using the block check, and builds from scratch only
        // when the merge comes back empty.
        var next: List<Node> = if (force) {
            VpnTools.buildPool(fetched, strict, auto)
        } else {
            val merged = VpnTools.mergePool(pool, fetched, { Prefs.isBlocked(this, it) }, strict, auto)
            if (merged.isEmpty()) VpnTools.buildPool(fetched, strict, auto) else merged
        }
        val selected = Prefs.selectedRaw(this)
        if (next.isEmpty()) {
            next = fetched
        }
        // Tells whether the old selection survives the refresh by identical link or by matching
        // host, port and protocol. If it does not, a notice names the replacement.
        val stillListed = !selected.isBlank() && next.any { sameServer(it.raw, selected) || sameEndpoint(it.raw, selected) }
        val picked = VpnTools.pickNode(next, selected)
        Prefs.saveSubscription(this, url, next, picked, result.usedBytes, result.totalBytes, result.expireAt, result.supportText)
        // All fetched nodes are saved separately from the filtered pool.
        Prefs.saveAllNodes(this, fetched)
        result.applyExtras(this)
        if (!selected.isBlank() && !stillListed) {
            emitDetail("Сервер убран из подписки · ${picked.name}")
        }
        return true
    }

    /**
     * Matches on the same host, port and case-insensitive protocol. Identical strings match
     * without parsing, and an unparsable side never matches.
     */
    private fun sameEndpoint(first: String, second: String): Boolean {
        if (first == second) return true
        val left = runCatching { VpnTools.parseNode(first) }.getOrNull() ?: return false
        val right = runCatching { VpnTools.parseNode(second) }.getOrNull() ?: return false
        return left.host == right.host && left.port == right.port && left.protocol.equals(right.protocol, ignoreCase = true)
    }

    /**
     * Like sameEndpoint, except that two TCP nodes must also share userId. If either side is UDP,
     * host, port and protocol are enough.
     */
    private fun sameServer(first: String, second: String): Boolean {
        if (first == second) return true
        val left = runCatching { VpnTools.parseNode(first) }.getOrNull() ?: return false
        val right = runCatching { VpnTools.parseNode(second) }.getOrNull() ?: return false
        val leftUdp = VpnTools.isUdp(left)
        // TCP nodes must also share the user id.
        if (!leftUdp && !VpnTools.isUdp(right)) {
            return left.userId == right.userId && left.host == right.host && left.port == right.port &&
                left.protocol.equals(right.protocol, ignoreCase = true)
        }
        return left.host == right.host && left.port == right.port && left.protocol.equals(right.protocol, ignoreCase = true)
    }

    /**
     * Sent only to this app's package. Receivers read the error extra.
     */
    fun broadcastError(message: String) {
        sendBroadcast(
            Intent(ACTION_STATE).setPackage(packageName).putExtra("error", message),
        )
    }

    /**
     * Every detail message also carries recovering=true and the current underlay label.
     */
    private fun emitDetail(text: String) {
        sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(packageName)
                .putExtra("detail", text)
                .putExtra("recovering", true)
                .putExtra("underlay", VpnTools.underlayLabel(this)),
        )
    }

    /**
     * The face probe waits alive ms after the rebuild: 12 s by default, and 2 s from the pool
     * branch on forceRebind. An abandoned recovery builds nothing.
     */
    private fun rebuildTunnel(json: String, allowSubscriptionRecover: Boolean, alive: Long = 12000L) {
        if (recoveryAbandoned()) return
        tearAndStartTunnel(json, allowSubscriptionRecover)
        finishRecoverOk(alive)
    }

    /**
     * Classifies the network and posts the result to the main looper, so noteUnderlayCapsBody
     * reads and writes the transport fields on the same thread as the debounced recovery. When
     * several transports are present, Wi-Fi wins over cellular and cellular over Ethernet.
     */
    fun noteUnderlayCaps(capabilities: NetworkCapabilities) {
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        // Ignore VPN-only networks (including this tunnel).
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
            return
        }
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
            else -> 0
        }
        val validated = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            false
        }
        clock.post { noteUnderlayCapsBody(transport, validated) }
    }

    /**
     * decideUnderlay chooses between adopting the transport and scheduling a recovery. An
     * unvalidated report of a different transport, after one was adopted, starts a ValidatedPoll
     * instead. Reports are ignored during a start-free gap, a stop or a recovery, or when no TUN
     * exists.
     */
    private fun noteUnderlayCapsBody(transport: Int, vInternet: Boolean) {
        if (stopping || recovering || tun == null) return
        if (!Prefs.isWanted(this)) return
        val uT = transport
        val d = VpnTools.decideUnderlay(transport, vInternet, lastUnderlayTransport, SystemClock.elapsedRealtime(), lastNetChangeAt,
            lastRecoverAt)
        when {
            d.adopt -> {
                lastUnderlayTransport = d.transport
                // UnmeteredJobs is triggered only for Wi-Fi or Ethernet.
                if (uT == 1 || uT == 3) UnmeteredJobs.trigger(this, true)
            }
            d.recover -> {
                if (d.transport == 1 || d.transport == 3) UnmeteredJobs.trigger(this, true)
                scheduleNetChangeRecover(d.transport)
            }
            d.reason == "not_validated" && uT != lastUnderlayTransport && lastUnderlayTransport >= 0 -> {
                pendingTransport = uT
                scheduleValidatedPoll(uT)
            }
        }
    }

    /**
     * Debounces by 1200 ms. A newer call replaces the pending runnable, so only the last change of
     * a burst runs. When it fires it re-checks with validated true and drops same, debounce and
     * recover_gap results. It then records the before and after transports, clears DnsCache so
     * server hosts resolve again on the new network, and starts a forceRebind recovery.
     */
    fun scheduleNetChangeRecover(transport: Int) {
        cancelValidatedPoll()
        pendingNetRecover?.let { clock.removeCallbacks(it) }
        pendingNetRecover = Runnable {
            pendingNetRecover = null
            if (stopping || recovering || tun == null) return@Runnable
            if (!Prefs.isWanted(this)) return@Runnable
            val now = SystemClock.elapsedRealtime()
            val decision = VpnTools.decideUnderlay(transport, true, lastUnderlayTransport, now, lastNetChangeAt, lastRecoverAt)
            if (!decision.recover && !decision.adopt &&
                (decision.reason == "same" || decision.reason == "debounce" || decision.reason == "recover_gap")
            ) {
                return@Runnable
            }
            val previous = lastUnderlayTransport
            if (previous == transport && previous >= 0) return@Runnable
            lastNetChangeAt = now
            lastUnderlayTransportBeforeRecover = previous
            lastUnderlayTransport = transport
            pendingTransport = -1
            DnsCache.cache.clear()
            bindUnderlyingNetworks()
            beginRecover("Смена сети", forceRebind = true)
        }.also { clock.postDelayed(it, 1200L) }
    }

    /**
     * The first poll runs 500 ms after the unvalidated report, and any earlier poll is cancelled.
     */
    private fun scheduleValidatedPoll(transport: Int) {
        cancelValidatedPoll()
        val start = SystemClock.elapsedRealtime()
        validatedPoll = ValidatedPoll(this, transport, start)
            .also { clock.postDelayed(it, 500L) }
    }

    fun cancelValidatedPoll() {
        validatedPoll?.let { clock.removeCallbacks(it) }
        validatedPoll = null
    }

    /**
     * Replaces any earlier callback and resets the tracked transport. Registration failures are
     * swallowed, but netCb is still stored.
     */
    private fun registerUnderlayWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        unregisterUnderlayWatch()
        lastUnderlayTransport = -1
        pendingTransport = -1
        val callback = UnderlayCallback(cm, this)
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
        }
        netCb = callback
    }

    /**
     * Cancels both pending network jobs before dropping the callback, so no queued recovery fires
     * after a stop.
     */
    private fun unregisterUnderlayWatch() {
        cancelValidatedPoll()
        pendingNetRecover?.let { clock.removeCallbacks(it) }
        pendingNetRecover = null
        val cb = netCb ?: return
        netCb = null
        (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { cm ->
                try {
                    cm.unregisterNetworkCallback(cb)
                } catch (_: Throwable) {
                }
            }
        lastUnderlayTransport = -1
        lastUnderlayTransportBeforeRecover = -1
        pendingTransport = -1
    }

    /**
     * Passing null lets the system use its default network as the VPN's underlay.
     */
    private fun bindUnderlyingNetworks() {
        val network = VpnTools.underlayNetwork(this)
        try {
            if (network != null) {
                setUnderlyingNetworks(arrayOf(network))
            } else {
                setUnderlyingNetworks(null)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Broadcasts the connection state with label, selection, underlay and pool size, then
     * refreshes the home-screen widgets.
     */
    private fun emitState(on: Boolean) {
        sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(packageName)
                .putExtra("on", on)
                .putExtra("label", Prefs.label(this))
                .putExtra("raw", Prefs.selectedRaw(this))
                .putExtra("underlay", VpnTools.underlayLabel(this))
                .putExtra("nodes", Prefs.nodes(this).size),
        )
        VpnWidgetProvider.refreshAll(this)
    }

    private fun establishTun(): Int {
        tun?.close()
        val node = runCatching { VpnTools.parseNode(Prefs.selectedRaw(this)) }.getOrNull()
        val udp = node != null && VpnTools.isUdp(node)
        // The MTU is 1400 for TCP nodes. UDP nodes get their own MTU when it lies within
        // 1200..1400, clamped to 1280, and 1280 otherwise. For example, "1250" gives 1250, "1350"
        // gives 1280, and "1500" or text gives 1280.
        var mtu = 1400
        if (node != null && udp && VpnTools.isUdp(node)) {
            val wanted = node.mtu.toIntOrNull()
            mtu = if (wanted != null && wanted in 1200..1400) {
                wanted.coerceIn(1200, 1280)
            } else {
                1280.coerceIn(1200, 1400)
            }
        }
        val builder = Builder()
        val session = Prefs.label(this)
        builder.setSession(if (session.isBlank()) "RALDAREX-VPN" else session)
            .setMtu(mtu)
            .setBlocking(false)
            .addAddress("10.10.0.2", 32)
            .addRoute("0.0.0.0", 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.allowFamily(OsConstants.AF_INET)
        }
        // UDP and TCP nodes receive different DNS server sets.
        if (udp) {
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
        } else {
            builder.addDnsServer("77.88.8.8")
            builder.addDnsServer("77.88.8.1")
            builder.addDnsServer("1.1.1.1")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Server hosts are routed outside the tunnel to avoid loops.
            val hosts = LinkedHashSet<String>()
            Prefs.channelEndpoint(this).substringBefore(":").trim().takeIf { it.isNotEmpty() }?.let { hosts.add(it) }
            node?.host?.trim()?.takeIf { it.isNotEmpty() }?.let { hosts.add(it) }
            // For UDP nodes, every UDP host in both the pool and the working pool is excluded as
            // well.
            if (udp) {
                for (other in Prefs.nodes(this) + Prefs.workingPool(this)) {
                    if (VpnTools.isUdp(other)) {
                        other.host.trim().takeIf { it.isNotEmpty() }?.let { hosts.add(it) }
                    }
                }
            }
            for (host in hosts) {
                try {
                    for (address in DnsCache.resolve(1200L, host)) {
                        // The prefix length is 32 for a 4-byte IPv4 address and 128 for a 16-byte
                        // IPv6 one. A host that fails to resolve is skipped.
                        builder.excludeRoute(IpPrefix(address, if (address.address.size == 16) 128 else 32))
                    }
                } catch (_: Throwable) {
                }
            }
        }
        // Traffic from this app's own package bypasses the tunnel, so connections it opens itself
        // are not routed back into it.
        builder.addDisallowedApplication(packageName)
        // Secure preferences are created once, and older values are migrated into them on first
        // use. The lock with a second check keeps two threads from both creating them.
        val securePrefs: SharedPreferences = SecureStore.prefs ?: synchronized(SecureStore) {
            SecureStore.prefs ?: run {
                val appContext = applicationContext
                val created = SecureStore.create(appContext, "raldarex_secure")
                SecureStore.migrate(appContext, "raldarex", created)
                SecureStore.prefs = created
                created
            }
        }
        // bypass_apps holds a JSON array of package names. Blank entries are dropped, and
        // malformed JSON means no bypassed apps.
        val bypassRaw = securePrefs.getString("bypass_apps", "") ?: ""
        val bypassApps: Set<String> = if (bypassRaw.isBlank()) {
            emptySet()
        } else {
            runCatching {
                val array = JSONArray(bypassRaw)
                buildSet {
                    for (i in 0 until array.length()) {
                        val pkg = array.optString(i).trim()
                        if (!pkg.isBlank()) add(pkg)
                    }
                }
            }.getOrDefault(emptySet())
        }
        for (pkg in bypassApps) {
            // A package that is not installed makes this call throw, and only that package is
            // skipped.
            try {
                builder.addDisallowedApplication(pkg)
            } catch (_: Throwable) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the VPN as unmetered on API 29 and later.
            builder.setMetered(false)
        }
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Android не выдал VPN-интерфейс")
        tun = descriptor
        bindUnderlyingNetworks()
        return tun!!.fd
    }

    /**
     * Starts on a worker thread. On failure it recovers when the VPN is still wanted, and stops
     * with an error otherwise. starting is cleared in every case.
     */
    private fun startTunnel(json: String, allowSubscriptionRecover: Boolean) {
        if (starting || recovering) return
        if (XrayCore.isRunning()) return
        starting = true
        stopping = false
        startForeground(1, notice(statusTitle(), "Подключается…"))
        Thread({
            try {
                startTunnelSync(json, allowSubscriptionRecover)
            } catch (e: Exception) {
                val message = e.message?.takeIf { !it.isBlank() }
                    ?: e.javaClass.simpleName + ": ошибка запуска Xray"
                if (Prefs.isWanted(this)) {
                    beginRecover(message)
                } else {
                    broadcastError(message)
                    stopVpn()
                }
            } finally {
                starting = false
            }
        }, "raldarex-xray").start()
    }

    /**
     * After a successful start, the update watch is scheduled for 60 s later, replacing any
     * pending run.
     */
    private fun startTunnelSync(json: String, allowSubscriptionRecover: Boolean, alive: Long = 12000L) {
        starting = true
        stopping = false
        try {
            startTunnelCore(json, allowSubscriptionRecover)
            finishRecoverOk(alive)
            clock.removeCallbacks(updateWatch)
            clock.postDelayed(updateWatch, 60000L)
        } finally {
            starting = false
        }
    }

    /**
     * Establishes a fresh TUN, then stops any old core and zeroes the session and delta counters
     * under the XrayCore lock before launching, so statusTraffic never reads a half-reset state.
     * It throws if the core does not report running, and records lastTunnelJson only on success.
     */
    private fun startTunnelCore(json: String, allowSubscriptionRecover: Boolean) {
        XrayCore.prepare(this)
        acquireWakeLock()
        startForeground(1, notice(statusTitle(), "Подключается…"))
        val fd = establishTun()
        val onMessage: (String) -> Unit = { message ->
            sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra("detail", message))
        }
        synchronized(XrayCore) {
            XrayCore.stop()
            XrayCore.sessionUplink = 0L
            XrayCore.sessionDownlink = 0L
            XrayCore.lastUplink = 0L
            XrayCore.lastDownlink = 0L
            XrayCore.launch(json, fd, onMessage)
        }
        if (!XrayCore.isRunning()) {
            throw IllegalStateException("Xray не запустился. Проверьте параметры подписки.")
        }
        lastTunnelJson = json
        Prefs.setTunnelUnhealthy(this, false)
        VpnTools.scheduleKeepAlive(this)
        // This flag only decides whether the on-state broadcast is sent here. Recovery rebuilds
        // also get one from finishRecoverOk.
        if (allowSubscriptionRecover) {
            emitState(true)
        }
    }

    /**
     * Stops the core and closes the TUN before checking consent. A non-null VpnService.prepare
     * means consent was lost, and that message is one beginRecover treats as fatal.
     */
    private fun tearAndStartTunnel(json: String, allowSubscriptionRecover: Boolean) {
        XrayCore.stop()
        runCatching { tun?.close() }
        tun = null
        runCatching { keptTun?.close() }
        keptTun = null
        if (VpnService.prepare(this) != null) {
            throw IllegalStateException("Нужно снова разрешить VPN")
        }
        startTunnelCore(json, allowSubscriptionRecover)
    }

    /**
     * Idempotent through stopping. It clears the recovery state and releases the lock and the
     * callback first. It then cancels every posted callback, including pending recovery retries,
     * before stopping the core, closing the TUN, leaving the foreground and broadcasting off.
     */
    fun stopVpn() {
        if (stopping) return
        stopping = true
        recovering = false
        starting = false
        faceFailStreak = 0
        faceSoftFails = 0
        lastTunnelJson = ""
        VpnTools.cancelKeepAlive(this)
        releaseWakeLock()
        unregisterUnderlayWatch()
        clock.removeCallbacksAndMessages(null)
        XrayCore.stop()
        tun?.close()
        tun = null
        runCatching { keptTun?.close() }
        keptTun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        emitState(false)
    }

    /**
     * If the VPN is not wanted, this is a full stop. Otherwise a running core on a live TUN is
     * left up, pending work is cancelled, and the service asks to be started again. The new
     * instance's onStartCommand then takes over the running core.
     */
    override fun onDestroy() {
        if (!Prefs.isWanted(this)) {
            stopVpn()
        } else {
            // Keep a live tunnel and ask the system to bring the service back.
            val keepTunnel = tun != null && XrayCore.isRunning() && !stopping
            unregisterUnderlayWatch()
            clock.removeCallbacksAndMessages(null)
            // The new instance takes its own wake lock, and closes the kept TUN once it builds its
            // own (or stops).
            releaseWakeLock()
            if (!keepTunnel) {
                XrayCore.stop()
                tun?.close()
                tun = null
            } else {
                keptTun = tun
            }
            starting = false
            recovering = false
            stopping = false
            val ctx = applicationContext
            VpnTools.scheduleKeepAlive(ctx)
            try {
                val i = Intent(applicationContext, RaldarexVpnService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(i)
                } else {
                    applicationContext.startService(i)
                }
            } catch (_: Throwable) {
            }
        }
        super.onDestroy()
    }

    /**
     * Called when the system revokes VPN consent. The wanted flag is cleared before stopVpn, so
     * onDestroy does not restart the service.
     */
    override fun onRevoke() {
        Prefs.setWanted(this, false)
        recoverAttempts = 0
        stopVpn()
        super.onRevoke()
    }

    /**
     * Builds the ongoing, silent service notification. The low-importance channel is created once
     * on Android O and later. The open and disconnect PendingIntents and the large icon are built
     * on first use and cached in the fields below. The disconnect action sends ACTION_STOP back to
     * onStartCommand.
     */
    fun notice(title: String, body: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel("raldarex_vpn") == null) {
                nm.createNotificationChannel(
                    NotificationChannel("raldarex_vpn", "RALDAREX-VPN", NotificationManager.IMPORTANCE_LOW),
                )
            }
        }
        if (openPi == null) {

            val launch = packageManager.getLaunchIntentForPackage(packageName)
            val open = if (launch != null) {
                launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
            } else {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Request codes 1 and 2 keep the open and disconnect PendingIntents distinct.
            openPi = PendingIntent.getActivity(
                this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        if (disconnectPi == null) {
            disconnectPi = PendingIntent.getService(
                this,
                2,
                Intent(this, RaldarexVpnService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        if (noticeLargeIcon == null) {
            noticeLargeIcon = runCatching {
                BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
            }.getOrNull()
        }
        val largeIcon = noticeLargeIcon
        return NotificationCompat.Builder(this, "raldarex_vpn")
            .setContentTitle(title)
            .setContentText(body)
            .setSubText("RALDAREX-VPN")
            .setSmallIcon(R.drawable.ic_qs_tile)
            .setContentIntent(openPi)
            .addAction(0, "Отключить", disconnectPi)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .apply { largeIcon?.let { setLargeIcon(it) } }
            .build()
    }

    private var openPi: PendingIntent? = null
    private var disconnectPi: PendingIntent? = null
    private var noticeLargeIcon: Bitmap? = null

    /**
     * A blank label falls back to the app name, and the underlay label is appended after " · "
     * when present.
     */
    fun statusTitle(): String {
        val label = Prefs.label(this).ifBlank { "RALDAREX-VPN" }
        val up = VpnTools.underlayLabel(this)
        return if (up.isNotBlank()) "$label · $up" else label
    }

    /**
     * The traffic string always contains the arrow marks and is never blank. The result is
     * therefore the traffic alone, or the traffic followed by the underlay label.
     */
    fun statusTraffic(): String {
        val traffic = synchronized(XrayCore) {
            val u = XrayCore.traffic()
            "↑ ${XrayCore.formatBytes(u.first)} · ↓ ${XrayCore.formatBytes(u.second)}"
        }
        val up = VpnTools.underlayLabel(this)
        return when {
            traffic.isNotBlank() && up.isNotBlank() -> "$traffic · $up"
            traffic.isNotBlank() -> traffic
            up.isNotBlank() -> up
            else -> ""
        }
    }

    /**
     * Recovery requested by the face probe. switchServer (a pool switch is allowed) is passed on as
     * underlayChanged, as ACTION_RECOVER does after a marked failure: it counts as a soft failure,
     * so a TCP pool prefers a spare node.
     */
    fun beginRecover(reason: String, switchServer: Boolean) = beginRecover(reason, underlayChanged = switchServer)

    companion object {
        /** The TUN a destroyed instance left up for its successor (see onDestroy). */
        @Volatile private var keptTun: ParcelFileDescriptor? = null

        /** Java entry points for the service's former lambdas (ServiceTask, VpnServiceTask, VpnActionDispatcher). */
        @JvmStatic
        fun runStartTunnel(service: RaldarexVpnService, json: String, allowSubscriptionRecover: Boolean) =
            service.startTunnel(json, allowSubscriptionRecover)

        @JvmStatic
        fun runPoolRefresh(service: RaldarexVpnService) = service.maybeRefreshWorkingPool()

        /** Despite the name, true when the node is blocked (the isBlocked check of mergePool/buildPool). */
        @JvmStatic
        fun isNodeUsableForPool(service: RaldarexVpnService, node: Node): Boolean = Prefs.isBlocked(service, node)

        @JvmStatic
        fun isNodeUsableForSub(service: RaldarexVpnService, node: Node): Boolean = Prefs.isBlocked(service, node)

        @JvmStatic
        fun forwardSoftRestartDetail(service: RaldarexVpnService, message: String): Any {
            service.sendBroadcast(Intent(ACTION_STATE).setPackage(service.packageName).putExtra("detail", message))
            return Unit
        }

        @JvmStatic
        fun forwardCoreDetail(service: RaldarexVpnService, message: String): Any = forwardSoftRestartDetail(service, message)

        const val ACTION_STATE = "com.raldarex.vpn.STATE"
        const val ACTION_RECOVER = "com.raldarex.vpn.RECOVER"
        const val ACTION_STOP = "com.raldarex.vpn.STOP"
        const val EXTRA_JSON = "json"
        const val EXTRA_TRAFFIC_ONLY = "traffic_only"

        private const val FACE_FAIL_NEED = 3
        /**
         * The longest wait before the face probe while a storm pause is running.
         */
        private const val FACE_PROBE_MS = 18_000L
        private const val FACE_PROBE_FIRST_MS = 12_000L
        private const val FACE_REPROBE_MS = 5_000L
        /**
         * beginRecover prefers a spare node once the soft failures exceed this count.
         */
        private const val FACE_SOFT_BEFORE_ROTATE = 1
        /**
         * FACE_SOFT_STORM_NEED soft recoveries within the window start a recovery pause of
         * FACE_SOFT_STORM_PAUSE_MS.
         */
        private const val FACE_SOFT_STORM_NEED = 4
        private const val FACE_SOFT_STORM_PAUSE_MS = 120_000L
        private const val FACE_SOFT_STORM_WINDOW_MS = 300_000L
        /**
         * A spare-first switch needs fewer than FACE_SWITCH_MAX_BURST switches so far and
         * FACE_SWITCH_MIN_GAP_MS since the last one.
         */
        private const val FACE_SWITCH_MAX_BURST = 3
        private const val FACE_SWITCH_MIN_GAP_MS = 60_000L
        private const val NOTICE_MIN_MS = 5_000L
        private const val POOL_REFRESH_MS = 300_000L
        private const val SUB_REFRESH_MIN_MS = 60_000L
        private const val TRAFFIC_ALIVE_MS = 120_000L
        private const val WATCH_MS = 2_000L

        /**
         * probeTunnelAlive tries these URLs in order, and a 2xx or 3xx answer from any one of them
         * is enough.
         */
        private val FACE_PROBE_URLS = listOf(
            "https://t.me/",
            "https://ya.ru/generate_204",
            "https://connectivitycheck.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        )
        /**
         * probeSocksTcp connects to port 443 of each of these addresses in turn.
         */
        private val FACE_SOCKS_TARGETS = listOf("1.1.1.1", "8.8.8.8", "9.9.9.9")
    }
}
