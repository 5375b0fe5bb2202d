/*
 * Wraps the repository's asynchronous own-devices lookup as a no-argument function: each
 * invocation calls getOwnDevicesAsync and returns its future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.device.Device
import com.samsung.android.sdk.health.data.response.AsyncSingleFuture

internal class OwnDevicesRef(private val repository: DataRepository) : Function0<AsyncSingleFuture<List<Device>>> {
    override fun invoke(): AsyncSingleFuture<List<Device>> {
        return repository.getOwnDevicesAsync()
    }
}
