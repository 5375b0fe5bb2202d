/*
 * Wraps a ReadDataRequest DualTimeBuilder as a function. Each LocalTimeFilter goes to
 * setLocalTimeFilter, and that call's result is returned.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetLocalTimeFilter(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (LocalTimeFilter) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: LocalTimeFilter): ReadDataRequest.DualTimeBuilder = receiver.setLocalTimeFilter(p1)
}
