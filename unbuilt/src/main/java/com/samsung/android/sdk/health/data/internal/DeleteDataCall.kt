/*
 * When invoked with the store interface, it stores the update callback in the shared
 * CallbackRegistry under a new id, then sends the delete request with a CompletableCallback
 * carrying that id and the registry's handler.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.request.DeleteDataRequest

internal class DeleteDataCall(
    private val client: DataServiceClient,
    private val request: DeleteDataRequest,
    private val callback: UpdateCallback
) : (IHealthDataStore) -> Unit {
    override fun invoke(storeInterface: IHealthDataStore) {
        // Register the callback under a fresh id before handing it to the service.
        val completableCallback = synchronized(CallbackRegistry::class.java) {
            val registry = CallbackRegistry.instance
            registry.callbacks[registry.nextId] = callback
            // nextId++ hands the current id to this callback and then advances the counter; for
            // example, id 5 is stored and sent, and the next call gets 6.
            CompletableCallback(registry.nextId++, registry.handler)
        }
        storeInterface.deleteData(client.packageName, request, completableCallback)
    }
}
