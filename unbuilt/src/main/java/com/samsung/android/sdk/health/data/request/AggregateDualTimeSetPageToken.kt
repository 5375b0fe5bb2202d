/*
 * Gives an aggregate DualTimeBuilder's setPageToken a function form. A null token is passed
 * through unchanged, as the signature allows.
 */
package com.samsung.android.sdk.health.data.request

class AggregateDualTimeSetPageToken(
    private val receiver: AggregateRequest.DualTimeBuilder,
) : (String?) -> AggregateRequest.DualTimeBuilder {
    override fun invoke(p1: String?): AggregateRequest.DualTimeBuilder = receiver.setPageToken(p1)
}
