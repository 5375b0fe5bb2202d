/*
 * Function reference bound to a DataServiceClient that forwards a ReadDataRequest to readDataAsync
 * and returns the resulting future. The owner class, name and JVM signature passed to the
 * superclass describe that method for reflection, and arity 1 matches the single request argument.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.response.AsyncSingleFuture
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

class ReadDataAsyncReference(obj: Any?) : FunctionReferenceImpl(
    1,
    obj,
    DataServiceClient::class.java,
    "readDataAsync",
    "readDataAsync(Lcom/samsung/android/sdk/health/data/request/ReadDataRequest;)Lcom/samsung/android/sdk/health/data/response/AsyncSingleFuture;",
    0
), Function1<ReadDataRequest, AsyncSingleFuture<*>> {

    override fun invoke(request: ReadDataRequest): AsyncSingleFuture<*> {
        return (receiver as DataServiceClient).readDataAsync(request)
    }
}
