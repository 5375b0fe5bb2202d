/*
 * Asks a health data store for the devices that belong to the repository's package. The caller's
 * ResultCallback is wrapped so that it receives the whole device list from the DeviceResponse.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.device.Device
import com.samsung.android.sdk.health.data.response.DeviceResponse
import java.util.function.Function

internal class OwnDevicesFetcher(private val repository: DataRepository, private val callback: ResultCallback<List<Device>>) : Function1<IHealthDataStore, Unit> {
    override fun invoke(storeInterface: IHealthDataStore) {
        requestOwnDevices(storeInterface)
    }
    private fun requestOwnDevices(storeInterface: IHealthDataStore) {
        storeInterface.getOwnDevices(
            repository.packageName,
            CallbackAdapter.adapt(callback, Function<DeviceResponse, List<Device>> { deviceList(it) })
        )
    }
    private companion object {
        private fun deviceList(deviceResponse: DeviceResponse): List<Device> {
            // The same list reference is returned, with no filtering.
            return deviceResponse.deviceList
        }
    }
}
