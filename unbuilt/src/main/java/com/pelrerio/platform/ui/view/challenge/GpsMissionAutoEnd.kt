package com.pelrerio.platform.ui.view.challenge

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.LocationForegroundServiceManager
import com.pelrerio.platform.manager.UIStateManager
import com.pelrerio.platform.model.dto.challenge.request.GpsMission1EndRequest
import com.pelrerio.platform.model.dto.challenge.request.GpsMission2EndRequest
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.utils.HapticUtils
import com.pelrerio.platform.utils.formatElapsedTime
import com.pelrerio.platform.viewmodel.ChallengeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * GPS 미션 1/2 자동 종결 처리
 *
 * 미션 1: 사용자가 미션2 거리(home에서 mission2Value)만큼 이동하면 자동으로 미션1 완료 후 미션2 자동 시작
 * 미션 2: 사용자가 home 좌표 25m 이내에 들어오면 자동으로 미션2 완료 후 결과 처리
 *
 * @param isRunning 현재 운동 중 여부
 * @param viewModel GPS 챌린지 ViewModel (미션 종료/시작)
 * @param challengeNo 챌린지 번호 (문자열)
 * @param context Android Context
 * @param gpsTodayResult GPS 오늘의 챌린지 정보 State
 * @param metrics 실시간 운동 지표 State (거리, 시간, 좌표)
 * @param curMissionOrder 현재 진행 중인 미션 순서 (1 또는 2)
 * @param isMission1EndCalled 미션1 종료 API 호출 중복 방지 플래그
 * @param mission1ElapsedSec 미션1 소요 시간 (초)
 * @param coroutineScope 코루틴 스코프
 * @param autoStartJob 미션2 자동 시작 Job
 * @param isMission2EndCalled 미션2 종료 API 호출 중복 방지 플래그
 * @param resultData 결과 화면 표시 데이터
 */
private fun gpsMissionAutoEnd(
    isRunning: Boolean,
    viewModel: ChallengeViewModel,
    challengeNo: String?,
    context: Context,
    gpsTodayResult: State<GpsTodayResult?>,
    metrics: State<ExerciseDataManager.ExerciseMetrics>,
    curMissionOrder: State<Int>,
    isMission1EndCalled: MutableState<Boolean>,
    mission1ElapsedSec: MutableLongState,
    coroutineScope: CoroutineScope,
    autoStartJob: MutableState<Job?>,
    isMission2EndCalled: MutableState<Boolean>,
    resultData: MutableState<GpsMissionResultData?>
) {
    // Nothing can be judged without the home coordinates, so the function exits until the daily
    // challenge info has loaded.
    val result = gpsTodayResult.value ?: return
    val currentLat = metrics.value.latitude
    val currentLng = metrics.value.longitude
    // A (0.0, 0.0) fix is treated as having no location yet. Measuring from it would give a huge
    // distance that could end mission 1 at once.
    if (currentLat == 0.0 && currentLng == 0.0) return

    val distFromHomeFromM1 = FloatArray(1)
    // distanceBetween writes the straight-line distance in metres into index 0 of the one-element
    // array.
    Location.distanceBetween(currentLat, currentLng, result.homeLatitude, result.homeLongitude, distFromHomeFromM1)

    // The flag stops the end call from being sent again while this function runs on each metrics
    // update until the mission order changes to 2.
    if (curMissionOrder.value == 1 && !isMission1EndCalled.value) {
        // 미션 1 → 미션 2 거리 도달 시 (home에서 mission2Value m 이상 이동)
        if (distFromHomeFromM1[0] >= result.mission2Value && isRunning) {
            // The flag is set before the network call so that updates arriving while the request
            // is in flight cannot send a second end request.
            isMission1EndCalled.value = true
            // 미션 1 소요 시간 (초) = 제한 시간 - 남은 시간
            val mission1ExpectedSec = (result.mission1Value * 60).toLong()
            // mission1Value is in minutes and remainTime in seconds. For example, 10 minutes gives
            // 600 s, and with 180 s left the elapsed time is 420 s. The floor of 0 keeps the value
            // from going negative if remainTime is larger than the limit.
            mission1ElapsedSec.longValue = (mission1ExpectedSec - metrics.value.remainTime).coerceAtLeast(0L)
            // Mission 2 starts only after the server accepts the mission 1 end. If the call fails,
            // the flag stays true and mission 1 is not retried here.
            viewModel.endGpsMission1(
                challengeNo = challengeNo ?: "",
                request = GpsMission1EndRequest(totalDistance = metrics.value.totalDistance),
                onSuccess = {
                    // 미션 2 제한 시간 = 미션 1 값의 2배 (분 → 초)
                    val newTargetValueSec = result.mission1Value * 2.0 * 60

                    val startMission2 = {
                        autoStartJob.value?.cancel()
                        autoStartJob.value = null
                        UIStateManager.dialogState.dismiss()
                        viewModel.startGpsMission2(
                            challengeNo = challengeNo ?: "",
                            targetValue = newTargetValueSec,
                            onSuccess = null
                        )
                    }

                    // 미션 2 자동 시작
                    val mission2Job = coroutineScope.launch {
                        // The vibration fires when the switch to mission 2 happens, before the
                        // start request is sent.
                        HapticUtils.startHapticFeedback(context)
                        // startMission2 first cancels the job that holds it. The later
                        // startGpsMission2 call is plain code, so it still runs after the cancel.
                        startMission2()
                    }
                    autoStartJob.value = mission2Job
                }
            )
        }
    } else if (curMissionOrder.value == 2 && isRunning && !isMission2EndCalled.value) {
        // 미션 2 → home 25m 이내 도달 시
        val currentLat = metrics.value.latitude
        val currentLng = metrics.value.longitude
        // This check returns if either coordinate is exactly 0.0, a stricter test than the earlier
        // one.
        if (currentLat == 0.0 || currentLng == 0.0) return

        // home과의 거리 계산
        val distFromHome = FloatArray(1)
        Location.distanceBetween(currentLat, currentLng, result.homeLatitude, result.homeLongitude, distFromHome)

        // Arriving within 25 m of home counts as returning. GpsMissionTimeUp uses the same 25 m
        // radius to work out the distance still left.
        if (distFromHome[0] <= 25f) {
            // 진동 및 위치 추적 중지
            HapticUtils.startHapticFeedback(context)
            // The exercise number is read before tracking stops, so the result screen still gets
            // it.
            val exerciseNo = ExerciseDataManager.getCurrentExerciseNo()
            // Tracking stops and the flag is set as soon as home is reached, before the server
            // answers. A failed end request therefore does not restart tracking.
            LocationForegroundServiceManager.getInstance().stopLocationTracking()
            isMission2EndCalled.value = true

            // These values are captured now, so the result shows the state at arrival rather than
            // any later metrics.
            val totalDistance = metrics.value.totalDistance
            val remainTime = metrics.value.remainTime
            viewModel.endGpsMission2(
                challengeNo = challengeNo ?: "",
                request = GpsMission2EndRequest(totalDistance = totalDistance),
                onSuccess = {
                    // 거리 포맷팅: 1000 미만은 m, 1000 이상은 km
                    val formattedDistance = if (totalDistance < 1000) {
                        "${totalDistance}m"
                    } else {
                        // For example, 2350 m becomes 2.35, which is shown as "2.4km". Distances
                        // under 1000 are shown as raw metres.
                        val distanceInKm = totalDistance / 1000.0f
                        "${String.format("%.1f", distanceInKm)}km"
                    }

                    // 미션 2 소요 시간 (초)
                    val mission2ExpectedSec = (result.mission1Value * 2.0 * 60).toLong()
                    val mission2ElapsedSec = (mission2ExpectedSec - remainTime).coerceAtLeast(0L)
                    // 전체 소요 시간 = 미션 1 + 미션 2 소요 시간 (초)
                    val totalElapsedSec = mission1ElapsedSec.longValue + mission2ElapsedSec

                    val successData = if (result.completedMissionCount + 1 >= result.totalMissionCount) {
                        // 전체 미션 완료
                        GpsMissionResultData(
                            title = "챌린지 완주 성공!",
                            description = "보상 마일리지가 지급되었어요!\n마일리지는 마이페이지에서 확인할 수 있어요.",
                            elapsedTime = totalElapsedSec.formatElapsedTime(),
                            distanceLabel = "이동 거리",
                            distanceValue = formattedDistance,
                            isSuccess = true,
                            exerciseNo = exerciseNo,
                        )
                    } else {
                        // 미션 2 완료 (전체 미션 아직 남음)
                        GpsMissionResultData(
                            title = "챌린지 미션 성공!",
                            description = "${result.completedMissionCount + 1}번째 미션까지 성공했어요.\n챌린지 성공까지 계속 응원할게요!",
                            elapsedTime = totalElapsedSec.formatElapsedTime(),
                            distanceLabel = "이동 거리",
                            distanceValue = formattedDistance,
                            isSuccess = true,
                            exerciseNo = exerciseNo,
                        )
                    }

                    // 햅틱 진동 (완주/미션 성공 시)
                    coroutineScope.launch {
                        // The vibration runs in a coroutine so the result is set without waiting
                        // for it.
                        HapticUtils.startHapticFeedback(context)
                        kotlinx.coroutines.delay(1000)
                    }

                    resultData.value = successData
                }
            )
        }
    }
}
