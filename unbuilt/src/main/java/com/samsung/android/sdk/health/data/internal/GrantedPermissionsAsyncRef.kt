/*
 * Function value that passes a permission set to DataServiceClient.getGrantedPermissionsAsync and
 * returns the resulting single-result future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.response.AsyncSingleFuture

internal class GrantedPermissionsAsyncRef(private val client: DataServiceClient) : (Set<*>) -> AsyncSingleFuture<*> {
    override fun invoke(permissions: Set<*>): AsyncSingleFuture<*> =
        client.getGrantedPermissionsAsync(permissions)
}
