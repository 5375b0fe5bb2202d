package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.manager.ExerciseManager

/**
 * 위치 추적을 재개하는 함수형 람다
 *
 * ExerciseManager의 싱글톤 인스턴스를 사용하여 위치 추적을 재개합니다.
 *
 * 매개변수:
 * - missionTime: 목표 러닝 시간
 */
val ResumeLocationTrackingAction: suspend ((Double) -> Unit) = { missionTime: Double ->
    ExerciseManager.getInstance().resumeLocationTracking(missionTime)
}
