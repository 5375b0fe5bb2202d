// Host stand-in (not app code): Health Connect is another app on the phone, which Robolectric
// lacks. This shadow of HealthConnectClient's companion reports it available and hands the
// program connect-testing's FakeHealthConnectClient, with nothing granted until the user allows
// it (records and grants are put in through [client]). The fake leaves aggregation to its
// caller, so the step total is summed here from the records it holds in the request's range.
// Registered for every Robolectric run in robolectric.properties.
package com.pelrerio.standin

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClient {
    /**
     * Always reports available, unlike the real call, which checks that the provider app is
     * installed.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        @JvmStatic
        var client = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = false)).apply {
            // Answers only the step total, whatever metrics the request asks for.
            overrides.aggregate = object : Stub<AggregateRequest, AggregationResult> {
                override fun next(request: AggregateRequest): AggregationResult {
                    val range = AggregateRequest::class.java.getDeclaredField("timeRangeFilter")
                        .apply { isAccessible = true }.get(request) as TimeRangeFilter
                    val steps = runBlocking { readRecords(ReadRecordsRequest(StepsRecord::class, range)) }.records.sumOf { it.count }
                    @Suppress("UNCHECKED_CAST")
                    return AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL as AggregateMetric<Any> to steps))
                }
            }
        }
    }
}
