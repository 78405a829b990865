/*
 * Fetches one server's subscription, returning the server paired with the result or the caught
 * Exception instead of throwing.
 */
package app.vpn

import android.content.Context
import java.util.concurrent.Callable

class FetchCallable(
    val context: Context,
    val server: String,
    val code: String
) : Callable<Any?> {
    override fun call(): Any? = try {
        server to LinkTools.fetchSubscription(context, server, code)
    } catch (error: Exception) {
        server to error
    }
}
