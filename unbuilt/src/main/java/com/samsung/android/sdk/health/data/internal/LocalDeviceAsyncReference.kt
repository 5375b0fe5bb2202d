/*
 * Function reference to getLocalDeviceAsync bound to the given object; invoking it calls that
 * method on the bound receiver and returns its future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.response.AsyncSingleFuture
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class LocalDeviceAsyncReference(obj: Any?) : FunctionReferenceImpl(
    0,
    obj,
    DataRepository::class.java,
    "getLocalDeviceAsync",
    "getLocalDeviceAsync()Lcom/samsung/android/sdk/health/data/response/AsyncSingleFuture;",
    0
), Function0<AsyncSingleFuture<*>> {

    override fun invoke(): AsyncSingleFuture<*> {
        // Throws ClassCastException if the bound object is not a DataRepository.
        return (receiver as DataRepository).getLocalDeviceAsync()
    }
}
