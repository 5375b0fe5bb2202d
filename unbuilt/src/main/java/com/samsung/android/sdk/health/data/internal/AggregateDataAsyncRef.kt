/*
 * Exposes DataServiceClient.aggregateDataAsync as a function value, so an AggregateRequest can be
 * handed to code expecting a request-to-future function.
 */
package com.samsung.android.sdk.health.data.internal

import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.response.AsyncSingleFuture

internal class AggregateDataAsyncRef(private val client: DataServiceClient) : (AggregateRequest) -> AsyncSingleFuture<*> {
    override fun invoke(p1: AggregateRequest): AsyncSingleFuture<*> =
        client.aggregateDataAsync(p1)
}
