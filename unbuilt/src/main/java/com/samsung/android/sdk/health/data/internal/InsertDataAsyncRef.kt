/*
 * Exposes DataServiceClient.insertDataAsync as an (InsertDataRequest) -> future function value
 * that forwards each request and returns the client's completable future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.request.InsertDataRequest
import com.samsung.android.sdk.health.data.response.AsyncCompletableFuture

internal class InsertDataAsyncRef(private val client: DataServiceClient) : (InsertDataRequest) -> AsyncCompletableFuture<*> {
    override fun invoke(request: InsertDataRequest): AsyncCompletableFuture<*> =
        client.insertDataAsync(request)
}
