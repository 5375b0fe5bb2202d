/*
 * Bridges an AsyncSingleFuture to a coroutine by registering callbacks that run on the given
 * executor. A success value resumes the continuation, and a failure fails it only if it is still
 * active.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.response.AsyncSingleFuture
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CancellableContinuation

internal suspend fun AsyncSingleFuture<Any?>.setFutureCallback(executor: ExecutorService, continuation: CancellableContinuation<Any?>) =
     setCallback(executor, FunctionConsumer(ResumeContinuation(continuation)), FunctionConsumer(ResumeFailedIfActive(continuation)))
