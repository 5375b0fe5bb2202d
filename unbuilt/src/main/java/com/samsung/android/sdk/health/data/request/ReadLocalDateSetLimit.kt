/*
 * Lets a ReadDataRequest LocalDateBuilder's setLimit be passed as a function. The Int is forwarded
 * and the call's result is returned.
 */
package com.samsung.android.sdk.health.data.request

class ReadLocalDateSetLimit(
    private val receiver: ReadDataRequest.LocalDateBuilder,
) : (Int) -> ReadDataRequest.LocalDateBuilder {
    override fun invoke(p1: Int): ReadDataRequest.LocalDateBuilder = receiver.setLimit(p1)
}
