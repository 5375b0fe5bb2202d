/*
 * Gives a ReadDataRequest LocalDateBuilder's setIdFilter a function form. Each IdFilter is
 * forwarded to the builder bound at construction.
 */
package com.samsung.android.sdk.health.data.request

class ReadLocalDateSetIdFilter(
    private val receiver: ReadDataRequest.LocalDateBuilder,
) : (IdFilter) -> ReadDataRequest.LocalDateBuilder {
    override fun invoke(p1: IdFilter): ReadDataRequest.LocalDateBuilder = receiver.setIdFilter(p1)
}
