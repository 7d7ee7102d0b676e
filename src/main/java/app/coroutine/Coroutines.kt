@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs [block] on [receiver] right away in the calling thread, inside the thread context of [completion],
 * and resumes [completion] with its result or failure unless the block suspends.
 */
internal fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    val safeCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // oldState is handed back on exit even when the block throws.
        val oldState = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, safeCompletion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (t: Throwable) {
        // A failure thrown at once goes to the completion instead of the caller.
        safeCompletion.resumeWithException(t)
        return
    }
    // A suspended block resumes the completion itself later; resuming here too would resume it
    // twice.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        safeCompletion.resume(result as T)
    }
}
