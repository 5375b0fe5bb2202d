/*
 * When invoked with the store interface, it requests the device with the held id under the
 * repository's package name. The response goes through a single-result callback that maps the
 * DeviceResponse to its first device.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.device.Device
import com.samsung.android.sdk.health.data.response.DeviceResponse
import java.util.function.Function

internal class GetDeviceCall(
    private val repository: DataRepository,
    private val deviceId: String,
    private val callback: ResultCallback<*>
) : (IHealthDataStore) -> Unit {
    override fun invoke(storeInterface: IHealthDataStore): Unit =
        requestDevice(storeInterface)

    private fun requestDevice(storeInterface: IHealthDataStore) =
        storeInterface.getDevice(
            repository.packageName,
            deviceId,
            SingleCallbackFactory.create(callback, Function<DeviceResponse, Device?> { it.firstDevice() })
        )

    private companion object {
        // Returns null for an empty device list instead of throwing, and when there are several
        // devices only the one at index 0 is kept.
        private fun DeviceResponse.firstDevice(): Device? =
            deviceList.takeIf { it.isNotEmpty() }?.get(0)
    }
}
