/*
 * Exposes a ReadDataRequest DualTimeBuilder's setSourceFilter as a function. It takes a
 * ReadSourceFilter, not the aggregate filter type.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetSourceFilter(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (ReadSourceFilter) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: ReadSourceFilter): ReadDataRequest.DualTimeBuilder = receiver.setSourceFilter(p1)
}
