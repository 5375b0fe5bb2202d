/*
 * Runs the full exercise location upload through LocationSyncManager and logs the outcome; an
 * Exception from the upload is logged and printed rather than rethrown, so callers get no failure
 * signal.
 */
package com.pelrerio.platform.manager

import com.pelrerio.platform.activity.MainActivity
import com.dortalor.basic2.utils.Debug

/**
 * 모든 운동 위치 데이터 업로드
 */
suspend fun MainActivity.uploadExerciseLocationData() {
    try {
        LocationSyncManager.uploadAllExerciseLocationData(this)

        Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")

    } catch (e: Exception) {
        Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
        e.printStackTrace()
    }
}
