package com.pelrerio.platform.impl

import com.pelrerio.platform.MainActivity
import com.dortalor.basic2.utils.Debug

/**
 * 운동 데이터를 업로드하는 메서드
 */
suspend fun uploadExerciseData(activity: MainActivity) {
    try {
        // 모든 운동 종류의 위치 데이터를 업로드
        WebAppCommandsManager.uploadAllExerciseLocationData(activity)
        Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")
    } catch (e: Exception) {
        Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
        e.printStackTrace()
    }
}
