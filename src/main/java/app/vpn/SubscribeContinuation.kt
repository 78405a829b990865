/*
 * Loads a subscription on IO, refreshes the screen, and then restarts, leaves or starts the
 * tunnel. Errors are shown only on manual runs.
 */
@file:JvmName("SubscribeContinuation")

package app.vpn

import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vpn.SubscriptionManager as VpnHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Java entry (TvActivity.submit): runs the load on the activity's lifecycle scope. */
fun launchSubscribe(scope: CoroutineScope, activity: TvActivity, server: String, token: String, autoConnect: Boolean, markReady: Boolean, setActiveSource: Boolean): Job =
    scope.launch { subscribeContinuation(activity, server, token, autoConnect, markReady, setActiveSource) }

private suspend fun subscribeContinuation(activity: TvActivity, server: String, token: String, autoConnect: Boolean, markReady: Boolean, setActiveSource: Boolean) {
    try {
        val subscription = withContext(Dispatchers.IO) { OneKeyActivator.activate(markReady, autoConnect, activity, server) }
        activity.binding.inputView.setText(server)
        activity.refreshUi()
        TvActivity.syncViews(activity)
        val switched = LinkTools.applyRaw(token, VpnHelper.getRawSubscription(activity))
        // An auto-connect of a ready subscription whose raw switch applied stops the tunnel and
        // starts it again 250 ms later.
        if (autoConnect && markReady && switched) {
            activity.stopTunnel()
            activity.binding.root.postDelayed({ activity.startTunnel() }, 250L)
        } else if (!setActiveSource && (autoConnect || markReady || !VpnHelper.isAutoConnect(activity))) {
            if (!autoConnect) activity.showStatus("Сохранено · серверов ${subscription.nodes.size}")
        } else {
            activity.startTunnel()
        }
    } catch (e: Exception) {
        if (!autoConnect) activity.showStatus(e.message ?: "Ошибка подписки")
    } finally {
        // On manual runs busy is cleared even after a failure, and the UI is refreshed in every
        // case.
        if (!autoConnect) activity.busy = false
        activity.refreshUi()
    }
}
