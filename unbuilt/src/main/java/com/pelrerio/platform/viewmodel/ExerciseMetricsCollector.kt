package com.pelrerio.platform.viewmodel

import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.utils.formatElapsedTime

import kotlinx.coroutines.flow.FlowCollector

/**
 * 실시간 운동 메트릭을 수집하여 UI 상태를 업데이트하고,
 * 잔여 거리 계산, 미션1 완료, 미션2 완료, 시간 만료 검증을 수행하는 함수형 람다
 *
 * 동작:
 * - ExerciseMetrics → 남은 시간 텍스트 업데이트
 * - ExerciseMetrics → 현재 위치를 _currentLocation으로 전파
 * - 현재 미션 순서에 맞는 미션 설명 업데이트
 * - 잔여 거리 계산 호출
 * - 미션1 완료 검증 호출
 * - 미션2 완료 검증 호출
 * - 시간 만료 검증 호출
 */
val ChallengeViewModel.ExerciseMetricsCollector: FlowCollector<ExerciseDataManager.ExerciseMetrics>
    get() = FlowCollector { metrics ->
        _remainTimeText.value = metrics.remainTime.formatElapsedTime()

        // 현재 위치를 UI로 전파 (유효한 GPS 데이터인 경우만)
        if (metrics.latitude != 0.0 && metrics.longitude != 0.0) {
            // A zero latitude or longitude is treated as no fix, so the last known location stays
            // in place.
            _currentLocation.value = LatLng(metrics.latitude, metrics.longitude)
        }

        // GPS Today 결과에서 미션 설명 가져오기
        val gpsTodayResult = _gpsTodayResult.value
        // Any order other than 1 falls through to the mission 2 description, so order 0 or 3 shows
        // mission 2 text.
        val curMissionOrder = _curMissionOrder.value
        val missionDescription = if (curMissionOrder == 1) {
            gpsTodayResult?.mission1Description
        } else {
            gpsTodayResult?.mission2Description
        }
        // A missing GPS Today result or description clears the text to empty rather than keeping
        // the previous one.
        _missionDescription.value = missionDescription ?: ""

        // 잔여 거리 계산 호출
        updateRemainingDistance(metrics)

        // 미션1 완료 검증 호출
        checkMission1Complete(metrics)

        // 미션2 완료 검증 호출
        checkMission2Complete(metrics)

        // 시간 만료 검증 호출
        checkTimeExpired(metrics)
    }
