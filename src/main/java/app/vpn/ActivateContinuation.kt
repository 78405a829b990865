/*
 * Fetches account info on the caller's context, ignoring any failure, and then runs
 * ActivityFinisher on the main thread.
 */
package app.vpn

import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun activateContinuation(server: String, token: String, activity: TvActivity) {
    runCatching { VpnHelper.fetchAccountInfo(activity, server, token) }
    withContext(Dispatchers.Main, ActivityFinisher(activity))
}
