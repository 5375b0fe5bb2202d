package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class ResumeErrorIfActive(private val continuation: CancellableContinuation<Any?>) : (Throwable) -> Unit {
    /**
     * Failures arriving after completion or cancellation are dropped instead of throwing.
     */
    override fun invoke(p1: Throwable) =
        if (continuation.isActive) continuation.resumeWith(Result.failure(p1)) else Unit
}
