/*
 * Lets an aggregate DualTimeBuilder be passed as a function. Each Int goes straight to
 * setPageSize, with no check here.
 */
package com.samsung.android.sdk.health.data.request

class AggregateDualTimeSetPageSize(
    private val receiver: AggregateRequest.DualTimeBuilder,
) : (Int) -> AggregateRequest.DualTimeBuilder {
    override fun invoke(p1: Int): AggregateRequest.DualTimeBuilder = receiver.setPageSize(p1)
}
