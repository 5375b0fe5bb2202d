/*
 * Asks a health data store for the local device under the repository's package name. The caller's
 * ResultCallback is wrapped so that it receives a single Device taken from the DeviceResponse.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.device.Device
import com.samsung.android.sdk.health.data.response.DeviceResponse
import java.util.function.Function

internal class LocalDeviceFetcher(private val repository: DataRepository, private val callback: ResultCallback<Device>) : Function1<IHealthDataStore, Unit> {
    override fun invoke(storeInterface: IHealthDataStore) {
        requestLocalDevice(storeInterface)
    }
    private fun requestLocalDevice(storeInterface: IHealthDataStore) {
        storeInterface.getLocalDevice(
            repository.packageName,
            CallbackAdapter.adapt(callback, Function<DeviceResponse, Device> { firstDevice(it) })
        )
    }
    private companion object {
        private fun firstDevice(deviceResponse: DeviceResponse): Device {
            // Only index 0 is kept, and any further entries in the list are dropped.
            return deviceResponse.deviceList[0]
        }
    }
}
