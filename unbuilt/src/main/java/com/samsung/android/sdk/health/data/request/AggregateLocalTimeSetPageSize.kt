/*
 * Gives an aggregate LocalTimeBuilder's setPageSize a function form. The Int is forwarded
 * unchecked and the call's result is returned.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalTimeSetPageSize(
    private val receiver: AggregateRequest.LocalTimeBuilder,
) : (Int) -> AggregateRequest.LocalTimeBuilder {
    override fun invoke(p1: Int): AggregateRequest.LocalTimeBuilder = receiver.setPageSize(p1)
}
