/*
 * Gives a ReadDataRequest DualTimeBuilder's setPageSize a function form. The Int passes through
 * unchecked.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetPageSize(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (Int) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: Int): ReadDataRequest.DualTimeBuilder = receiver.setPageSize(p1)
}
