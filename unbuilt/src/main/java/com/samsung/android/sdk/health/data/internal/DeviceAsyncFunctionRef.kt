/*
 * Function value that forwards a device id string to DataRepository.getDeviceAsync and returns its
 * single-result future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.response.AsyncSingleFuture

internal class DeviceAsyncFunctionRef(private val repository: DataRepository) : (String) -> AsyncSingleFuture<*> {
    override fun invoke(p1: String): AsyncSingleFuture<*> =
        repository.getDeviceAsync(p1)
}
