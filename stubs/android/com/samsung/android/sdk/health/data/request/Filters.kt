// Stand-in for the Samsung Health data SDK (not served by any registry here): the filters,
// grouping and ordering of read and aggregate requests.
package com.samsung.android.sdk.health.data.request

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

enum class Ordering { ASC, DESC }

/** Local times from startTime (inclusive) to endTime (exclusive). */
class LocalTimeFilter private constructor(val startTime: LocalDateTime, val endTime: LocalDateTime) {
    fun contains(time: LocalDateTime): Boolean = time >= startTime && time < endTime

    companion object {
        fun of(startTime: LocalDateTime, endTime: LocalDateTime): LocalTimeFilter = LocalTimeFilter(startTime, endTime)
    }
}

enum class LocalTimeGroupUnit(internal val unit: ChronoUnit) {
    MINUTELY(ChronoUnit.MINUTES), HOURLY(ChronoUnit.HOURS), DAILY(ChronoUnit.DAYS)
}

/** Groups of [multiplier] units, aligned to the start of the unit. */
class LocalTimeGroup private constructor(val unit: LocalTimeGroupUnit, val multiplier: Int) {
    internal fun floor(time: LocalDateTime): LocalDateTime = time.truncatedTo(unit.unit)
    internal fun next(start: LocalDateTime): LocalDateTime = start.plus(multiplier.toLong(), unit.unit)

    companion object {
        fun of(unit: LocalTimeGroupUnit, multiplier: Int): LocalTimeGroup = LocalTimeGroup(unit, multiplier)
    }
}

class IdFilter private constructor(val uids: Set<String>) {
    companion object {
        fun fromDataUid(vararg uids: String): IdFilter = IdFilter(uids.toSet())
    }
}
