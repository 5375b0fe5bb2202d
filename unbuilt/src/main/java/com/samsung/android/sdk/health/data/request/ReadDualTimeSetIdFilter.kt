/*
 * Gives a ReadDataRequest DualTimeBuilder's setIdFilter a function form. It forwards the IdFilter
 * and returns that call's result.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetIdFilter(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (IdFilter) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: IdFilter): ReadDataRequest.DualTimeBuilder = receiver.setIdFilter(p1)
}
