// Stand-in for the Samsung Health data SDK (not served by any registry here; Samsung Health is
// another app on the phone). One in-memory store per process.
package com.samsung.android.sdk.health.data

import android.content.Context

object HealthDataService {
    private val store = HealthDataStore()

    fun getStore(context: Context): HealthDataStore = store
}
