// Stand-in for the Samsung Health data SDK (not served by any registry here). The store keeps
// data points in memory and computes reads, filters and hourly sums from them; a run puts its
// input in with insert. A permission request waits for the user's answer in Samsung Health's
// dialog, which arrives through answerPermissionRequest.
package com.samsung.android.sdk.health.data

import android.app.Activity
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.internal.ActivityGuard
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.Ordering
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.data.AggregatedData
import com.samsung.android.sdk.health.data.response.DataResponse
import java.time.LocalDateTime
import kotlinx.coroutines.CompletableDeferred

class HealthDataStore internal constructor() {
    private val points = mutableListOf<HealthDataPoint>()
    private val granted = mutableSetOf<Permission>()
    private var pendingRequest: CompletableDeferred<Set<Permission>>? = null

    fun insert(point: HealthDataPoint) = synchronized(points) { points += point }

    suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> =
        synchronized(granted) { permissions.filterTo(mutableSetOf()) { it in granted } }

    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
        ActivityGuard.checkArgument(activity)
        ActivityGuard.checkActivity(activity)
        val answer = CompletableDeferred<Set<Permission>>().also { pendingRequest = it }.await()
        synchronized(granted) { granted += answer.intersect(permissions) }
        return getGrantedPermissions(permissions)
    }

    /**
     * The user's answer in Samsung Health's permission dialog: the permissions they allowed.
     * False when no dialog is showing.
     */
    fun answerPermissionRequest(allowed: Set<Permission>): Boolean {
        val request = pendingRequest ?: return false
        pendingRequest = null
        return request.complete(allowed)
    }

    /**
     * Reads without checking granted permissions; the real store rejects reads the user has not
     * allowed.
     */
    suspend fun <T> readData(request: ReadDataRequest<T>): DataResponse<T> {
        val matching = synchronized(points) {
            points.filter { point ->
                point.dataType == request.dataType &&
                    (request.idFilter == null || request.idFilter.uids.contains(point.uid)) &&
                    (request.timeFilter == null || request.timeFilter.contains(point.localStartTime))
            }
        }
        val ordered = if (request.ordering == Ordering.DESC) matching.sortedByDescending { it.startTime }
        else matching.sortedBy { it.startTime }
        @Suppress("UNCHECKED_CAST")
        return DataResponse(ordered as List<T>)
    }

    suspend fun <T> aggregateData(request: AggregateRequest<T>): DataResponse<AggregatedData<T>> {
        val filter = request.timeFilter
        val inRange = synchronized(points) {
            points.filter { it.dataType == request.operation.dataType && filter.contains(it.localStartTime) }
        }
        val buckets = mutableListOf<AggregatedData<T>>()
        var start: LocalDateTime = request.group?.floor(filter.startTime) ?: filter.startTime
        while (start < filter.endTime) {
            val end = request.group?.next(start) ?: filter.endTime
            val inBucket = inRange.filter { it.localStartTime >= start && it.localStartTime < end }
            if (inBucket.isNotEmpty()) buckets += AggregatedData(request.operation.reduce(inBucket), start, end)
            start = end
        }
        return DataResponse(if (request.ordering == Ordering.DESC) buckets.reversed() else buckets)
    }
}
