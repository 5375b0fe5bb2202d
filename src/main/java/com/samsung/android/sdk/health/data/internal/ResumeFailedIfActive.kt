/*
 * Fails the wrapped continuation with the given cause only while it is active, so a late error
 * arriving after completion or cancellation is ignored.
 */
package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class ResumeFailedIfActive(private val continuation: CancellableContinuation<Any?>) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // The isActive check keeps a second resume away from an already resumed continuation,
        // where resumeWith would throw IllegalStateException.
        return if (continuation.isActive) {
            return continuation.resumeWith(Result.failure(cause))
        } else {
            return
        }
    }
}
