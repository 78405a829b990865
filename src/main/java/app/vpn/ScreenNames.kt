/*
 * The names the Kotlin screen classes (ClickHandler, TvCodeLoader, LoadStatusContinuation,
 * SubscribeContinuation) use for TvActivity's members and its view binding.
 */
package app.vpn

import com.raldarex.vpn.TvActivity
import databinding.ActivityBinding

internal val ActivityBinding.infoView get() = titleOrError
internal val ActivityBinding.inputView get() = urlInput
internal val ActivityBinding.statusView get() = connectionStatus

/** The pairing code being polled. */
internal var TvActivity.pairCode: String
    get() = pendingCode
    set(value) { pendingCode = value }

/** A tunnel start or a subscription load is under way. */
internal var TvActivity.busy: Boolean
    get() = connecting
    set(value) { connecting = value }
