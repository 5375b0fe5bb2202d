// Stand-in for the Samsung Health data SDK (not served by any registry here): one aggregate bucket.
package com.samsung.android.sdk.health.data.data

import java.time.LocalDateTime

class AggregatedData<T>(val value: T?, val startTime: LocalDateTime, val endTime: LocalDateTime)
