/*
 * Wraps a ReadDataRequest DualTimeBuilder's setPageToken as a function. A null token is forwarded
 * as it is.
 */
package com.samsung.android.sdk.health.data.request

class ReadDualTimeSetPageToken(
    private val receiver: ReadDataRequest.DualTimeBuilder,
) : (String?) -> ReadDataRequest.DualTimeBuilder {
    override fun invoke(p1: String?): ReadDataRequest.DualTimeBuilder = receiver.setPageToken(p1)
}
