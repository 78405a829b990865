/*
 * Fetches account info on the caller's context, ignoring any failure, and then runs
 * ActivityFinisher on the main thread.
 */
@file:JvmName("ActivateContinuation")

package app.vpn

import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vpn.SubscriptionManager.INSTANCE as VpnHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Java entry (TvActivity.requestActivation): runs the account fetch on the IO dispatcher of the given scope. */
fun launchActivate(scope: CoroutineScope, server: String, token: String, activity: TvActivity): Job =
    scope.launch(Dispatchers.IO) { activateContinuation(server, token, activity) }

private suspend fun activateContinuation(server: String, token: String, activity: TvActivity) {
    runCatching { VpnHelper.fetchAccountInfo(activity, server, token) }
    withContext(Dispatchers.Main) { activity.updateUi() }
}
