/*
 * Checks HealthConnectManager.getDailySteps against records written through
 * ShadowHealthConnectClient. Each record's count goes to the day it starts on in Seoul time. Every
 * day of the inclusive range appears in order, with 0 when it has no steps. All pages of a read
 * are summed, and a bad range or date format gives null.
 */
package com.pelrerio.platform.rules

import android.app.Application
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.standin.ShadowHealthConnectClient
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepDaysTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun stepsByDayCountEachRecordOnItsSeoulStartDayAndFillEmptyDays() = runBlocking {
        val seoul = ZoneId.of("Asia/Seoul")
        val day = LocalDate.of(2026, 3, 1)
        // 23:55 to 00:25 Seoul (14:55 UTC): counted on the day it starts, in Seoul time.
        val start = day.atTime(23, 55).atZone(seoul)
        ShadowHealthConnectClient.client.insertRecords(listOf(
            StepsRecord(start.toInstant(), start.offset, start.plusMinutes(30).toInstant(), start.offset, 77, Metadata.manualEntry())
        ))
        // Both ends of the range are included, so three days come back, with the empty neighbours
        // at 0.
        assertEquals(listOf("2026-02-28" to 0, "2026-03-01" to 77, "2026-03-02" to 0),
            HealthConnectManager.getDailySteps(app, "2026-02-28", "2026-03-02"))
        // More records than one page of readRecords holds: every page is counted.
        val next = day.plusDays(1).atStartOfDay(seoul)
        // One step per minute from midnight: 1000 minutes fit within one Seoul day, so all 1000
        // steps land on it.
        ShadowHealthConnectClient.client.insertRecords(List(1000) { i ->
            StepsRecord(next.plusMinutes(i.toLong()).toInstant(), next.offset, next.plusMinutes(i + 1L).toInstant(), next.offset, 1, Metadata.manualEntry())
        })
        // The earlier record still counts 77 beside the new day's total.
        assertEquals(listOf("2026-03-01" to 77, "2026-03-02" to 1000), HealthConnectManager.getDailySteps(app, "2026-03-01", "2026-03-02"))
        // A reversed range or another date format is a failed query (the page gets result -1).
        assertNull(HealthConnectManager.getDailySteps(app, "2026-03-02", "2026-03-01"))
        assertNull(HealthConnectManager.getDailySteps(app, "2026/03/01", "2026-03-02"))
    }
}
