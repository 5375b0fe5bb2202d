package com.pelrerio.platform.impl

import android.content.Context

import com.pelrerio.platform.database.LocationDataDBHelper

/**
 * Returns the stored rows for exerciseNo as column-name maps; exceptions propagate to the caller.
 */
suspend fun loadLocationDataArray(
    context: Context,
    exerciseNo: String
): List<Map<String, Any?>> {
    return LocationDataDBHelper.getInstance(context)
        .getLocationData(exerciseNo)
}
