/*
 * Wraps HealthDataStore's request calls in suspend extension functions that take a data type or
 * aggregate operation plus a builder lambda, build the request and pass it to the matching store
 * method. Read and aggregate make the lambda optional and may take a null result from it, while
 * change reads, inserts, updates and deletes require a lambda that returns a builder. Each lambda
 * runs with the builder taken from the type as its receiver, so it can chain setters and return
 * that builder.
 */
package com.samsung.android.sdk.health.data.helper

import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.AggregateOperation
import com.samsung.android.sdk.health.data.data.AggregatedData
import com.samsung.android.sdk.health.data.data.Change
import com.samsung.android.sdk.health.data.data.DataPoint
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.ChangedDataRequest
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DeleteDataRequest
import com.samsung.android.sdk.health.data.request.InsertDataRequest
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.request.UpdateDataRequest
import com.samsung.android.sdk.health.data.response.DataResponse

/**
 * Returns whatever readData yields for the built request, typed by the DataPoint subtype T that
 * the readable type fixes.
 */
suspend fun <T : DataPoint, S : ReadDataRequest.Builder<T>> HealthDataStore.read(
    type: DataType.Readable<T, S>,
    builder: (suspend S.() -> S?)? = null
): DataResponse<T> {
    // Falls back to a fresh request builder when no builder is given or it yields null
    val requestBuilder = builder?.let { type.readDataRequestBuilder.run { builder() } }
        ?: type.readDataRequestBuilder
    val request = requestBuilder.build()
    return readData(request)
}

suspend fun <T : DataPoint> HealthDataStore.readChange(
    type: DataType.ChangeReadable<T>,
    builder: suspend ChangedDataRequest.BasicBuilder<T>.() -> ChangedDataRequest.BasicBuilder<T>
): DataResponse<Change<T>> {
    // Whatever builder the lambda returns is the one built, so the lambda should end by returning
    // the builder it configured.
    val request = type.changedDataRequestBuilder.builder().build()
    return readChanges(request)
}

suspend fun <T, S : AggregateRequest.Builder<T>> HealthDataStore.aggregate(
    aggregateOperation: AggregateOperation<T, S>,
    builder: (suspend S.() -> S?)? = null
): DataResponse<AggregatedData<T>> {
    // Same fallback as read: no lambda, or a null from it, means aggregateOperation.requestBuilder
    // is built instead.
    val requestBuilderFinal = builder?.let { aggregateOperation.requestBuilder.run { builder() } }
        ?: aggregateOperation.requestBuilder
    val request = requestBuilderFinal.build()
    return aggregateData(request)
}

suspend fun <T : DataPoint> HealthDataStore.insert(
    type: DataType.Writeable<T>,
    builder: suspend InsertDataRequest.BasicBuilder<T>.() -> InsertDataRequest.BasicBuilder<T>
) {
    // Nothing is returned to the caller; the request is built first and then handed to insertData.
    val request = type.insertDataRequestBuilder.builder().build()
    insertData(request)
}

suspend fun <T : DataPoint> HealthDataStore.update(
    type: DataType.Writeable<T>,
    builder: suspend UpdateDataRequest.BasicBuilder<T>.() -> UpdateDataRequest.BasicBuilder<T>
) {
    val request = type.updateDataRequestBuilder.builder().build()
    updateData(request)
}

suspend fun <T : DataPoint> HealthDataStore.delete(
    type: DataType.Writeable<T>,
    builder: suspend DeleteDataRequest.BasicBuilder.() -> DeleteDataRequest.BasicBuilder
) {
    // Unlike insert and update, the delete builder is not typed by T, so the lambda configures an
    // untyped DeleteDataRequest.BasicBuilder.
    val request = type.deleteDataRequestBuilder.builder().build()
    deleteData(request)
}
