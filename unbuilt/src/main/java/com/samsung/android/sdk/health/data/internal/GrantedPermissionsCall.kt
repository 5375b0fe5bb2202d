/*
 * When invoked with the store interface, it sends the client's package name and the permissions
 * copied into a list. The list returned by the service is turned back into a set before it reaches
 * the result callback.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.IHealthDataStore
import java.util.function.Function

internal class GrantedPermissionsCall(
    private val client: DataServiceClient,
    private val permissions: Set<*>,
    private val callback: ResultCallback<*>
) : (IHealthDataStore) -> Unit {
    override fun invoke(storeInterface: IHealthDataStore): Unit =
        requestGrantedPermissions(storeInterface)

    private fun requestGrantedPermissions(storeInterface: IHealthDataStore) =
        storeInterface.getGrantedPermissions(
            client.packageName,
            ArrayList(permissions),
            SingleCallbackFactory.create(callback, Function<MutableList<*>, Set<*>> { listToSet(it) })
        )

    private companion object {
        // Copying into a HashSet drops duplicate entries and does not keep the list order; for
        // example, a list of three entries with one repeated becomes a set of two.
        private fun listToSet(list: MutableList<*>) = HashSet(list)
    }
}
