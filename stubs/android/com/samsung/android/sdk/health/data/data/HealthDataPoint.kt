// Stand-in for the Samsung Health data SDK (not served by any registry here): one stored record.
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.Field
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

class HealthDataPoint(
    val uid: String,
    val dataType: DataType,
    val startTime: Instant,
    val endTime: Instant? = null,
    val zoneOffset: ZoneOffset = ZoneId.systemDefault().rules.getOffset(startTime),
    private val values: Map<Field<*>, Any?> = emptyMap()
) {
    val localStartTime: LocalDateTime get() = LocalDateTime.ofInstant(startTime, zoneOffset)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(field: Field<T>): T? = values[field] as T?
}
