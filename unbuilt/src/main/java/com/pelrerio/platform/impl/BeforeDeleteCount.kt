package com.pelrerio.platform.impl

import android.content.Context

import com.pelrerio.platform.database.LocationDataDBHelper

/**
 * Counts the rows stored for exerciseNo before deletion, for comparison with countAfterDelete.
 */
suspend fun countBeforeDelete(
    context: Context,
    exerciseNo: String
): Int {
    return LocationDataDBHelper.getInstance(context)
        .getLocationData(exerciseNo).size
}
