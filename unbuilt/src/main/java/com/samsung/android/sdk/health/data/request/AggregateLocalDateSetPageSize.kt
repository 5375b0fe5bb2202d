/*
 * Gives an aggregate LocalDateBuilder's setPageSize a function form. The Int is forwarded without
 * any checking here.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalDateSetPageSize(
    private val receiver: AggregateRequest.LocalDateBuilder,
) : (Int) -> AggregateRequest.LocalDateBuilder {
    override fun invoke(p1: Int): AggregateRequest.LocalDateBuilder = receiver.setPageSize(p1)
}
