package com.pelrerio.platform.impl

import android.content.Context

import com.pelrerio.platform.database.LocationDataDBHelper
import com.dortalor.basic2.utils.Debug

suspend fun loadAllExerciseNumbers(context: Context): List<String> {
    // Any database error is logged and turned into an empty list, so callers cannot tell failure
    // from no data.
    return try {
        val exerciseNumbers = LocationDataDBHelper.getInstance(context).getAllExerciseNumbers()
        exerciseNumbers
    } catch (e: Exception) {
        Debug.printLog("###", "❌ exerciseNo 목록 조회 오류: ${e.message}")
        emptyList()
    }
}
