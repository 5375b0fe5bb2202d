/*
 * Wraps an InsertDataRequest BasicBuilder so that each DataPoint is handed to addData. Repeated
 * calls all go to the same bound builder.
 */
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.DataPoint

class InsertBasicAddData(
    private val receiver: InsertDataRequest.BasicBuilder,
) : (DataPoint) -> InsertDataRequest.BasicBuilder {
    override fun invoke(p1: DataPoint): InsertDataRequest.BasicBuilder = receiver.addData(p1)
}
