/*
 * Turns the client's asynchronous update into a one-argument function: each UpdateDataRequest goes
 * straight to updateDataAsync, and its future comes back unchanged.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.request.UpdateDataRequest
import com.samsung.android.sdk.health.data.response.AsyncCompletableFuture

internal class UpdateDataRef(private val client: DataServiceClient) :
    Function1<UpdateDataRequest, AsyncCompletableFuture<*>> {
    override fun invoke(p1: UpdateDataRequest): AsyncCompletableFuture<*> {
        return client.updateDataAsync(p1)
    }
}
