/*
 * Two-argument function reference bound to a DataServiceClient; invoking it with a permission set
 * and an Activity calls requestPermissionsAsync on the receiver and returns its future.
 */
package com.samsung.android.sdk.health.data.internal

import android.app.Activity
import com.samsung.android.sdk.health.data.response.AsyncSingleFuture
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

class RequestPermissionsAsyncReference(obj: Any?) : FunctionReferenceImpl(
    2,
    obj,
    DataServiceClient::class.java,
    "requestPermissionsAsync",
    "requestPermissionsAsync(Ljava/util/Set;Landroid/app/Activity;)Lcom/samsung/android/sdk/health/data/response/AsyncSingleFuture;",
    0
), Function2<Set<*>, Activity, AsyncSingleFuture<*>> {

    override fun invoke(p0: Set<*>, p1: Activity): AsyncSingleFuture<*> {
        // Throws ClassCastException if the bound object is not a DataServiceClient.
        return (receiver as DataServiceClient).requestPermissionsAsync(p0, p1)
    }
}
