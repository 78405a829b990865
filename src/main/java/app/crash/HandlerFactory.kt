/*
 * Creates Handlers whose messages are flagged asynchronous on a given Looper, choosing how by API
 * level, and builds one for the main Looper when the object loads.
 */
package app.crash

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Built once when the class loads; a failure is ignored and the result is not kept.
        runCatching { Looper.getMainLooper().createHandler().asCoroutineDispatcher() }
    }

    @JvmStatic
    fun Looper.createHandler(): Handler {
        // API 28 and up call the static createAsync by reflection. Older releases use the hidden
        // three-argument constructor with async set to true. Only a missing constructor falls back
        // to a plain Handler.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this) as Handler
        } else try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            ).newInstance(this, null, true)
        } catch (e: NoSuchMethodException) {
            Handler(this)
        }
    }
}
