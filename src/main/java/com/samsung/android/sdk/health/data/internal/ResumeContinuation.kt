/*
 * Resumes the wrapped continuation with a value, passing CancelContinuationOnError as the handler
 * that resume runs if the continuation is cancelled during resumption.
 */
package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class ResumeContinuation(private val continuation: CancellableContinuation<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        return continuation.resume(value, CancelContinuationOnError(continuation))
    }
}
