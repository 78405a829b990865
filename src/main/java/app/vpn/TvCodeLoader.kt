/*
 * Requests a pairing code off the main thread and writes the result into the TV activity's fields
 * and views. On success it stores, shows and announces the code. On any exception it hides the
 * code text and shows the error message or a fallback. The finally block always clears codeLoading
 * and refreshes the UI.
 */
package app.vpn

import android.view.View
import com.raldarex.vpn.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TvCodeLoader(private val activity: TvActivity) {
    suspend fun load() {
        try {
            // Only the request runs on the IO dispatcher; the view updates below run back on the
            // caller's context.
            val response = withContext(Dispatchers.IO) {
                PairCodeRequester(activity).requestCode()
            }
            activity.pairCode = response.code
            // Show the code with its characters spaced out for readability on a TV screen
            activity.binding.codeText.text = response.code.toList().joinToString(" ")
            activity.binding.hintText.text = "В Telegram-боте: «ТВ-код» → отправьте ${response.code}"
            activity.showStatus("Код ${response.code}")
            activity.onPairCodeShown()
        } catch (e: Exception) {
            activity.binding.codeText.visibility = View.GONE
            activity.binding.hintText.text =
                "Проще всего: «Код из бота» → в Telegram «ТВ-код» → ввести код с экрана"
            activity.showStatus(e.message ?: "Не создать код")
        } finally {
            activity.codeLoading = false
            activity.refreshUi()
        }
    }
}
