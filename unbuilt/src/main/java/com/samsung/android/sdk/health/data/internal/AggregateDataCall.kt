/*
 * Holds an aggregate request and its result callback, and when invoked with the store interface it
 * sends aggregateData for the client's package name with a single-result callback built from that
 * callback.
 */
package com.samsung.android.sdk.health.data.internal

import android.os.Parcelable
import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.response.DataResponse

internal class AggregateDataCall(
    private val client: DataServiceClient,
    private val request: AggregateRequest,
    private val callback: ResultCallback<*>
) : (IHealthDataStore) -> Unit {
    /**
     * The factory result is cast to the DataResponse callback type the interface expects, and null
     * is passed where GetDeviceCall and GrantedPermissionsCall pass a Function over the response.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(storeInterface: IHealthDataStore) =
        storeInterface.aggregateData(
            client.packageName,
            request,
            SingleCallbackFactory.create(callback, null) as SingleCallback<DataResponse<Parcelable>>
        )
}
