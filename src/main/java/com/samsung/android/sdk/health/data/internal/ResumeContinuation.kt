package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class ResumeContinuation(private val continuation: CancellableContinuation<Any?>) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // If the continuation was already cancelled, the handler cancels it with that cause.
        return continuation.resume(p1, CancelContinuationOnError(continuation))
    }
}
