/*
 * Loads a bot code's link status on IO and applies it to the screen only if that code is still
 * pending.
 */
package app.vpn

import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadStatusContinuation(activity: TvActivity, code: String) {
    val status = withContext(Dispatchers.IO, ActivityLinkLoader(activity, code))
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
