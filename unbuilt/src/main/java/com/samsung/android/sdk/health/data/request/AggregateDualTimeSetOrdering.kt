/*
 * Wraps one aggregate DualTimeBuilder as a function. Each call forwards the Ordering to
 * setOrdering and returns that call's result.
 */
package com.samsung.android.sdk.health.data.request

class AggregateDualTimeSetOrdering(
    private val receiver: AggregateRequest.DualTimeBuilder,
) : (Ordering) -> AggregateRequest.DualTimeBuilder {
    override fun invoke(p1: Ordering): AggregateRequest.DualTimeBuilder = receiver.setOrdering(p1)
}
