package com.pelrerio.platform.impl

import android.content.Context

import com.pelrerio.platform.database.LocationDataDBHelper

/**
 * Counts the rows still stored for exerciseNo; 0 means the delete removed them all.
 */
suspend fun countAfterDelete(context: Context, exerciseNo: String): Int {
    return LocationDataDBHelper.getInstance(context)
        .getLocationData(exerciseNo).size
}
