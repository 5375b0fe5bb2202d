/*
 * Wraps a coroutine continuation as a (Throwable) -> Unit function that cancels it with whatever
 * cause it is invoked with.
 */
package com.samsung.android.sdk.health.data.internal

import kotlinx.coroutines.CancellableContinuation

internal class CancelContinuationOnThrowable(private val continuation: CancellableContinuation<Any?>) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        continuation.cancel(cause)
    }
}
