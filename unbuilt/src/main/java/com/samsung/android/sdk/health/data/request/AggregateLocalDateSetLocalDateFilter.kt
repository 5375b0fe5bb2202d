/*
 * Wraps one aggregate LocalDateBuilder as a function. Each LocalDateFilter is forwarded to
 * setLocalDateFilter, and that call's result is returned.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalDateSetLocalDateFilter(
    private val receiver: AggregateRequest.LocalDateBuilder,
) : (LocalDateFilter) -> AggregateRequest.LocalDateBuilder {
    override fun invoke(p1: LocalDateFilter): AggregateRequest.LocalDateBuilder = receiver.setLocalDateFilter(p1)
}
