/*
 * Lets a DeleteDataRequest BasicBuilder's setIdFilter be passed around as a one-argument function
 * returning that call's result.
 */
package com.samsung.android.sdk.health.data.request

class DeleteBasicSetIdFilter(
    private val receiver: DeleteDataRequest.BasicBuilder,
) : (IdFilter) -> DeleteDataRequest.BasicBuilder {
    override fun invoke(p1: IdFilter): DeleteDataRequest.BasicBuilder = receiver.setIdFilter(p1)
}
