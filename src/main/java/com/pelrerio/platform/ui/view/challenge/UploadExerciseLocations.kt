package com.pelrerio.platform.ui.view.challenge

import android.content.Context
import com.pelrerio.platform.manager.LocationSyncManager

/**
 * Suspends until every stored exercise location upload call returns.
 */
suspend fun uploadExerciseLocations(context: Context) {
    // 저장된 운동 위치 데이터를 모두 업로드
    LocationSyncManager.uploadAllExerciseLocationData(context)
}
