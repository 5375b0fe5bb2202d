/*
 * Sends a permission request to the health data store under the client's package name, passes the
 * granted permissions to the callback as a set, and launches any intent the store returns from the
 * supplied Activity.
 */
package com.samsung.android.sdk.health.data.internal

import android.app.Activity
import com.samsung.android.sdk.health.data.IHealthDataStore
import com.samsung.android.sdk.health.data.error.InvalidRequestException
import java.util.function.Function
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class RequestPermissionsLambda(
    @JvmField val dataService: DataServiceClient,
    @JvmField val permissions: Set<*>,
    @JvmField val callback: ResultCallback<Set<*>>,
    @JvmField val activity: Activity
) : Lambda<Unit>(1), Function1<IHealthDataStore, Unit> {

    override fun invoke(storeInterface: IHealthDataStore) {
        // The permission set is copied into an ArrayList for the store call, and the granted list
        // is copied into a HashSet, so duplicate grants collapse.
        val intent = storeInterface.requestPermissions(
            dataService.packageName,
            ArrayList(permissions),
            CallbackAdapter.adapt(
                callback,
                Function<List<*>, Set<*>> { grantedList -> HashSet(grantedList) }
            )
        )
        // The service returns an intent only when the user still has to grant permissions
        if (intent != null) {
            // An exception from either the Activity check or startActivity is reported to the
            // callback as InvalidRequestException code 1001 instead of being thrown.
            try {
                ActivityGuard.checkActivity(activity)
                activity.startActivity(intent)
            } catch (e: Exception) {
                callback.onError(InvalidRequestException(1001, "Invalid instance of Activity"))
            }
        }
    }
}
