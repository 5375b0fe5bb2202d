/*
 * Wraps one aggregate LocalTimeBuilder as a function. Each LocalTimeFilter goes to
 * setLocalTimeFilter, and that call's result is returned.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalTimeSetLocalTimeFilter(
    private val receiver: AggregateRequest.LocalTimeBuilder,
) : (LocalTimeFilter) -> AggregateRequest.LocalTimeBuilder {
    override fun invoke(p1: LocalTimeFilter): AggregateRequest.LocalTimeBuilder = receiver.setLocalTimeFilter(p1)
}
