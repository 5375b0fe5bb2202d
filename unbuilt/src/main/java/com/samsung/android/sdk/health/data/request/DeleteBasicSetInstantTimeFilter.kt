/*
 * Wraps one DeleteDataRequest BasicBuilder so that each InstantTimeFilter is forwarded to
 * setInstantTimeFilter and its result is returned.
 */
package com.samsung.android.sdk.health.data.request

class DeleteBasicSetInstantTimeFilter(
    private val receiver: DeleteDataRequest.BasicBuilder,
) : (InstantTimeFilter) -> DeleteDataRequest.BasicBuilder {
    override fun invoke(p1: InstantTimeFilter): DeleteDataRequest.BasicBuilder = receiver.setInstantTimeFilter(p1)
}
