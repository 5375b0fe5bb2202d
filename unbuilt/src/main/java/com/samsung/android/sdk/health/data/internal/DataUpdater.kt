/*
 * Sends one update request to a health data store: the caller's callback is put into the shared
 * CallbackRegistry, then the store gets the package name, the request and a callback built from
 * the registry id and handler.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.request.UpdateDataRequest

internal class DataUpdater(private val repository: DataServiceClient, private val request: UpdateDataRequest, private val callback: UpdateCallback) : Function1<IHealthDataStore, Unit> {
    override fun invoke(store: IHealthDataStore) {
        val packageName = repository.packageName
        // Stores the callback under the next free id and advances the counter under the registry lock
        val completableCallback = synchronized(CallbackRegistry::class.java) {
            val registry = CallbackRegistry.instance
            registry.callbacks.put(registry.nextId, callback)
            // The post-increment hands the wrapper the same id used as the map key: with nextId at
            // 5, the entry goes under 5, the wrapper gets 5 and the counter becomes 6.
            CompletableCallback(registry.nextId++, registry.handler)
        }
        // The store call runs outside the lock, so only the id assignment is serialized.
        store.updateData(packageName, request, completableCallback)
    }
}
