/*
 * Fails the wrapped continuation with the given cause only while it is still active; once it is
 * completed or cancelled, the cause is dropped and Unit is returned.
 */
package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class ResumeErrorIfActive(private val continuation: CancellableContinuation<Any?>) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) =
        if (continuation.isActive) continuation.resumeWith(Result.failure(cause)) else Unit
}
