/*
 * Cancels the wrapped future, with interruption allowed, whenever it is invoked with a Throwable;
 * the cause itself is not used.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.response.AsyncSingleFuture

internal class CancelFutureHandler(future: ResultCallback<*>) : (Throwable) -> Unit {
    /**
     * The cast requires the callback to be an AsyncSingleFuture, and any other ResultCallback
     * throws ClassCastException at construction.
     */
    private val future: AsyncSingleFuture<*> = future as AsyncSingleFuture<*>

    override fun invoke(p1: Throwable) {
        future.cancel(true)
    }
}
