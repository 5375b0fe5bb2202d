/*
 * Turns an aggregate LocalTimeBuilder's setOrdering into a function bound to the builder given at
 * construction.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalTimeSetOrdering(
    private val receiver: AggregateRequest.LocalTimeBuilder,
) : (Ordering) -> AggregateRequest.LocalTimeBuilder {
    override fun invoke(p1: Ordering): AggregateRequest.LocalTimeBuilder = receiver.setOrdering(p1)
}
