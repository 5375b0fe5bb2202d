package com.pelrerio.platform.impl

import android.content.Context

import com.pelrerio.platform.database.LocationDataDBHelper

/**
 * Returns the helper's delete result for exerciseNo; exceptions are not caught here.
 */
suspend fun deleteSuccess(
    context: Context,
    exerciseNo: String
): Boolean {
    return LocationDataDBHelper.getInstance(context)
        .deleteLocationData(exerciseNo)
}
