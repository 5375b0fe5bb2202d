/*
 * Bundles a repository, a device model and a result callback into a one-argument function that,
 * given the health data store interface, asks the store for the devices of that model under the
 * repository's package name.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.response.DeviceResponse
import java.util.function.Function
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class DevicesByModelLambda(
    @JvmField val deviceService: DataRepository,
    @JvmField val model: String,
    @JvmField val callback: ResultCallback<List<*>>
) : Lambda<Unit>(1), Function1<IHealthDataStore, Unit> {

    override fun invoke(storeInterface: IHealthDataStore) {
        // The callback is wrapped so that it receives only the device list taken from the store's
        // DeviceResponse.
        storeInterface.getDevicesByModel(
            deviceService.packageName,
            model,
            CallbackAdapter.adapt(
                callback,
                Function<DeviceResponse, List<*>> { deviceResponse -> deviceResponse.deviceList }
            )
        )
    }
}
