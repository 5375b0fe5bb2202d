/*
 * Exposes an aggregate LocalDateBuilder's setSourceFilter as a function. It forwards each
 * AggregateSourceFilter and returns the builder call's result.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalDateSetSourceFilter(
    private val receiver: AggregateRequest.LocalDateBuilder,
) : (AggregateSourceFilter) -> AggregateRequest.LocalDateBuilder {
    override fun invoke(p1: AggregateSourceFilter): AggregateRequest.LocalDateBuilder = receiver.setSourceFilter(p1)
}
