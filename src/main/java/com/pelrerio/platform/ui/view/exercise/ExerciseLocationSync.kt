package com.pelrerio.platform.ui.view.exercise

import android.content.Context

import com.pelrerio.platform.manager.LocationSyncManager

/**
 * 저장된 운동 위치 데이터를 모두 업로드합니다.
 */
suspend fun uploadExerciseLocations(context: Context) {
    // Suspends until every stored exercise location has been handed to the sync manager.
    LocationSyncManager.uploadAllExerciseLocationData(context)
}
