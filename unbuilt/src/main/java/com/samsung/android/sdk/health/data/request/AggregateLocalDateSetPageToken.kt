/*
 * Wraps an aggregate LocalDateBuilder so setPageToken can be called as a function. Null tokens
 * pass straight through.
 */
package com.samsung.android.sdk.health.data.request

class AggregateLocalDateSetPageToken(
    private val receiver: AggregateRequest.LocalDateBuilder,
) : (String?) -> AggregateRequest.LocalDateBuilder {
    override fun invoke(p1: String?): AggregateRequest.LocalDateBuilder = receiver.setPageToken(p1)
}
