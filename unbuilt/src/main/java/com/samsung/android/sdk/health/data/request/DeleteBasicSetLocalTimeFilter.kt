/*
 * Gives a DeleteDataRequest BasicBuilder's setLocalTimeFilter a function form, bound to the
 * builder supplied at construction.
 */
package com.samsung.android.sdk.health.data.request

class DeleteBasicSetLocalTimeFilter(
    private val receiver: DeleteDataRequest.BasicBuilder,
) : (LocalTimeFilter) -> DeleteDataRequest.BasicBuilder {
    override fun invoke(p1: LocalTimeFilter): DeleteDataRequest.BasicBuilder = receiver.setLocalTimeFilter(p1)
}
