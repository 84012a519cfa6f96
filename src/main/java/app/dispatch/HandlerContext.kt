/*
 * A coroutine dispatcher built on a Handler. dispatch posts each block to the handler, and a delay
 * posts a resumption that is removed again if the continuation is cancelled.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches onto the looper of [handler]; its [immediate] form runs in place when already there.
 */
class HandlerContext private constructor(
    private val handler: Handler,
    private val invokeImmediately: Boolean
) : MainDispatcher() {

    constructor(handler: Handler) : this(handler, false)

    /**
     * The plain form builds its immediate twin once, at construction; the immediate form returns
     * itself.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, true)

    /**
     * Only the immediate form can skip dispatch, and only when the calling thread's looper is the
     * handler's looper; the plain form always dispatches.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        // Cancelling the continuation removes the pending resumption, so it never runs after a
        // cancel.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
