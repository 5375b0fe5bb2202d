/*
 * Wraps one ReadDataRequest DualTimeBuilder so that each InstantTimeFilter is forwarded to
 * setInstantTimeFilter and its result is returned.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetInstantTimeFilter(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (InstantTimeFilter) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: InstantTimeFilter): ReadDataRequest.DualTimeBuilder = receiver.setInstantTimeFilter(p1)
}
