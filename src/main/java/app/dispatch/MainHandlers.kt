@file:JvmName("MainHandlers")

package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * The dispatcher for the main looper, or `null` if creating it failed.
 */
@JvmField
val mainDispatcher: MainDispatcher? = runCatching {
    // Any exception while building the handler context is swallowed, leaving the dispatcher null
    // rather than failing class initialization.
    HandlerContext(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

/**
 * Creates a Handler, preferring an async one when possible (using methods added in Pie).
 */
fun createHandler(looper: Looper, async: Boolean): Handler {
    if (!async) {
        return Handler(looper)
    }
    // From Pie on, the async handler comes from the static createAsync factory, looked up
    // reflectively.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    }
    // Before Pie, the hidden three-argument constructor is tried; if it is absent, a plain
    // synchronous handler is returned instead.
    val asyncConstructor = try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.java
        )
    } catch (e: NoSuchMethodException) {
        return Handler(looper)
    }
    return asyncConstructor.newInstance(looper, null, true)
}
