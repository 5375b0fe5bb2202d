/*
 * Exposes the bound aggregate DualTimeBuilder's setSourceFilter as a function that takes an
 * AggregateSourceFilter and returns the builder call's result.
 */
package com.samsung.android.sdk.health.data.request

class AggregateDualTimeSetSourceFilter(
    private val receiver: AggregateRequest.DualTimeBuilder,
) : (AggregateSourceFilter) -> AggregateRequest.DualTimeBuilder {
    override fun invoke(p1: AggregateSourceFilter): AggregateRequest.DualTimeBuilder = receiver.setSourceFilter(p1)
}
