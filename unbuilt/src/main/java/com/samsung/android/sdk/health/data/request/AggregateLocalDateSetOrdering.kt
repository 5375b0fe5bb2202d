/*
 * Turns an aggregate LocalDateBuilder's setOrdering into a plain function. The receiver is fixed
 * when the wrapper is constructed.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalDateSetOrdering(
    private val receiver: AggregateRequest.LocalDateBuilder,
) : (Ordering) -> AggregateRequest.LocalDateBuilder {
    override fun invoke(p1: Ordering): AggregateRequest.LocalDateBuilder = receiver.setOrdering(p1)
}
