/*
 * Exposes DataServiceClient.deleteDataAsync as a (DeleteDataRequest) -> future function value that
 * forwards each request to the client and returns its completable future.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.request.DeleteDataRequest
import com.samsung.android.sdk.health.data.response.AsyncCompletableFuture

internal class DeleteDataAsyncRef(private val client: DataServiceClient) : (DeleteDataRequest) -> AsyncCompletableFuture<*> {
    override fun invoke(request: DeleteDataRequest): AsyncCompletableFuture<*> =
        client.deleteDataAsync(request)
}
