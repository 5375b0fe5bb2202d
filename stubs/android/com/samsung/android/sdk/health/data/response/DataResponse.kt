// Stand-in for the Samsung Health data SDK (not served by any registry here): read and aggregate
// results.
package com.samsung.android.sdk.health.data.response

import java.time.LocalDateTime

class DataResponse<T>(val dataList: List<T>)

class AggregatedData<T>(val value: T?, val startTime: LocalDateTime, val endTime: LocalDateTime)
