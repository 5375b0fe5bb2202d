/*
 * Turns a ReadDataRequest DualTimeBuilder's setOrdering into a function bound to the builder given
 * at construction.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetOrdering(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (Ordering) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: Ordering): ReadDataRequest.DualTimeBuilder = receiver.setOrdering(p1)
}
