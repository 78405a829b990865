/*
 * One listener class serves several TV buttons, and action picks what it does: toggle the tunnel,
 * request a bot code, import a link, reconnect, or check for updates. All actions work through the
 * activity's busy flag, bindings and helper methods.
 */
package app.vpn

import android.content.ClipboardManager
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.raldarex.vpn.TvActivity
import app.vpn.SubscriptionManager as VpnHelper
import app.vpn.XrayManager as NetworkState
import app.vpn.UpdateManager.instance as UpdateChecker
import kotlinx.coroutines.launch
import net.Net

class ClickHandler(val activity: TvActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val b = activity
        when (action) {
            // While busy, action 0 does nothing. Otherwise it stops a running tunnel or starts a
            // stopped one.
            0 -> { if (!b.busy) { if (NetworkState.isRunning()) { b.stopTunnel(); b.binding.statusView.text = "Отключено" } else b.startTunnel() } }
            1 -> {
                if (b.codeLoading) { b.showStatus("Подождите…"); return }
                // busy is set before TvCodeLoader is launched on the activity's lifecycle scope.
                b.resetCode(); b.codeLoading = true
                b.binding.codeText.visibility = View.VISIBLE
                b.binding.codeText.text = "······"
                b.binding.infoView.text = "Создаю код…"
                b.binding.hintText.text = "Код для бота…"
                b.lifecycleScope.launch { TvCodeLoader(b).load() }
            }
            2 -> {
                val clip = (b.getSystemService("clipboard") as ClipboardManager).primaryClip?.getItemAt(0)?.coerceToText(b)?.toString().orEmpty()
                val input = b.binding.inputView.text?.toString().orEmpty()
                // Clipboard text wins over the typed field, which is used only when the clipboard
                // is blank. A blank normalized link asks the user for one and focuses the field.
                val link = Net.extractLink(clip.ifBlank { input })
                if (link.isBlank()) { b.showStatus("Скопируйте ссылку на телефоне или введите её ниже"); b.binding.inputView.requestFocus() }
                else { b.binding.inputView.setText(link); b.connect(link, VpnHelper.isAutoConnect(b), false) }
            }
            // A blank field falls back to the saved subscription URL. Whether the tunnel is
            // running is passed as the connect flag.
            3 -> { val l = b.binding.inputView.text?.toString().orEmpty(); val s = if (l.isBlank()) VpnHelper.getSubscriptionUrl(b) else l; b.connect(s, NetworkState.isRunning(), false) }
            else -> { b.showStatus("Проверяю обновление…"); UpdateChecker.checkForUpdate(b, true) }
        }
    }
}
