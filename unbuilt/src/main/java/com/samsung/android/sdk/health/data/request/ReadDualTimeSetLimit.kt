/*
 * Lets a ReadDataRequest DualTimeBuilder's setLimit be passed as a function. The Int is forwarded
 * without any check here.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetLimit(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (Int) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: Int): ReadDataRequest.DualTimeBuilder = receiver.setLimit(p1)
}
