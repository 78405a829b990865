/*
 * Loads a bot code's link status on IO and applies it to the screen only if that code is still
 * pending.
 */
@file:JvmName("PairStatusChecker")

package app.vpn

import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.Net

/** Java entry (PairCodePoller): checks the code's link status once on the activity's lifecycle scope. */
fun launchCheck(scope: CoroutineScope, activity: TvActivity, code: String): Job =
    scope.launch { loadStatusContinuation(activity, code) }

private suspend fun loadStatusContinuation(activity: TvActivity, code: String) {
    val status = withContext(Dispatchers.IO) { runCatching { Net.loadLink(activity, code) }.getOrNull() }
    // A status for a code replaced in the meantime is discarded.
    if (activity.pendingCode != code) return
    val b = activity
    when {
        status == null -> { }
        // An ok or pending status with a non-blank subscription fills the field and connects with
        // auto-connect on. Otherwise nothing changes.
        status.ok || status.pending -> {
            status.subscription.takeIf { it.isNotBlank() }?.let {
                b.resetCode()
                b.binding.infoView.text = "Подписка получена из бота"
                b.binding.inputView.setText(it)
                b.connect(it, true, false)
            }
        }
        else -> {
            b.binding.infoView.text = status.error.takeIf { it.isNotBlank() }
                ?: "Код не найден — создайте новый"
            b.resetCode()
        }
    }
}
