package com.pelrerio.platform.ui.view.challenge

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.LocationForegroundServiceManager
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.utils.HapticUtils
import com.pelrerio.platform.utils.formatElapsedTime
import com.pelrerio.platform.viewmodel.ChallengeViewModel

/**
 * GPS 미션 시간 초과 처리
 *
 * 각 미션의 제한 시간 내에 목표를 달성하지 못한 경우 실패 처리
 * - 미션 1: 시간 초과 시 (mission1Value 분 안에 mission2Value m 이동 미달성) → 미션 실패
 * - 미션 2: 시간 초과 시 (mission1Value × 2 분 안에 home 귀환 미달성) → 미션 실패
 *
 * @param isRunning 현재 운동 중 여부
 * @param context Android Context (진동 피드백용)
 * @param viewModel GPS 챌린지 ViewModel (미션 종료)
 * @param challengeNo 챌린지 번호 (문자열)
 * @param gpsTodayResult GPS 오늘의 챌린지 정보 State
 * @param metrics 실시간 운동 지표 State (남은 시간, 누적 거리, 좌표)
 * @param isResultTriggered 결과 처리 중복 방지 플래그 (한 번만 실행되도록 보장)
 * @param curMissionOrder 현재 미션 순서 (1 또는 2)
 * @param resultData 결과 화면 표시 데이터
 */
private fun gpsMissionTimeUp(
    isRunning: Boolean,
    context: Context,
    viewModel: ChallengeViewModel,
    challengeNo: String?,
    gpsTodayResult: State<GpsTodayResult?>,
    metrics: State<ExerciseDataManager.ExerciseMetrics>,
    isResultTriggered: MutableState<Boolean>,
    curMissionOrder: State<Int>,
    resultData: MutableState<GpsMissionResultData?>
) {
    // Without challenge info there is no time limit or home point, so nothing is done.
    val result = gpsTodayResult.value ?: return
    // The timer reaching zero ends the current mission as failed, but only once and only while the
    // exercise is running.
    if (metrics.value.remainTime <= 0 &&
        isRunning &&
        !isResultTriggered.value) {

        HapticUtils.startHapticFeedback(context)
        // Tracking stops before the server call, so a failed call leaves tracking off.
        LocationForegroundServiceManager.getInstance().stopLocationTracking()

        val currentLat = metrics.value.latitude
        val currentLng = metrics.value.longitude
        val distanceFromHome = FloatArray(1)

        // The mission order is read once so the failure branch cannot change while the result data
        // is being built.
        val currentMission = curMissionOrder.value
        val failData = when (currentMission) {
            1 -> {
                // 미션 1 시간초과 (미션2 목표 미달성) → 미션 1 실패
                val failDistance = if (currentLat == 0.0 || currentLng == 0.0) {
                    ""
                } else {
                    Location.distanceBetween(currentLat, currentLng, result.homeLatitude, result.homeLongitude, distanceFromHome)
                    // Mission 1 needs to get mission2Value metres away from home. For example, a
                    // target of 500 m with the user 320 m away leaves 180 m. If the user is
                    // already past the target, this shows 0.
                    val remainingDistance = (result.mission2Value.toFloat() - distanceFromHome[0]).coerceAtLeast(0f)
                    if (remainingDistance < 1000) {
                        "${remainingDistance.toInt()}m"
                    } else {
                        "${String.format("%.1f", remainingDistance / 1000)}km"
                    }
                }
                GpsMissionResultData(
                    title = "챌린지 미션 실패",
                    description = "제한 시간 안에 밖으로 나가지 못했어요.\n챌린지 기간 안에 다시 도전할 수 있어요.",
                    elapsedTime = (result.mission1Value.toLong() * 60).formatElapsedTime(),
                    distanceLabel = "남은 거리",
                    distanceValue = failDistance
                )
            }
            2 -> {
                // 미션 2 시간초과 (home 귀환 미달성) → 미션 2 실패
                val failDistance = if (currentLat == 0.0 || currentLng == 0.0) {
                    ""
                } else {
                    Location.distanceBetween(currentLat, currentLng, result.homeLatitude, result.homeLongitude, distanceFromHome)
                    // Mission 2 succeeds inside the 25 m radius, so only the distance beyond it is
                    // shown. For example, 125 m from home leaves 100 m.
                    val remainingDistance = (distanceFromHome[0] - 25f).coerceAtLeast(0f)
                    if (remainingDistance < 1000) {
                        "${remainingDistance.toInt()}m"
                    } else {
                        "${String.format("%.1f", remainingDistance / 1000)}km"
                    }
                }
                GpsMissionResultData(
                    title = "챌린지 미션 실패",
                    description = "제한 시간 안에 집으로 돌아오지 못했어요.\n챌린지 기간 안에 다시 도전할 수 있어요.",
                    elapsedTime = (result.mission1Value * 2.0 * 60).toLong().formatElapsedTime(),
                    distanceLabel = "남은 거리",
                    distanceValue = failDistance
                )
            }
            else -> return
        }

        // 결과 처리 플래그 설정 (중복 실행 방지)
        isResultTriggered.value = true

        // 백엔드에 미션 종료 API 호출 후 결과를 표시
        viewModel.stopGpsMission(
            challengeNo = challengeNo ?: "",
            onSuccess = {
                resultData.value = failData
            }
        )
    }
}
