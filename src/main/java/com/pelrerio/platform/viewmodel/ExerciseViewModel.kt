/*
 * Backs the exercise screen: it turns the shared metrics snapshot in ExerciseDataManager into
 * separate StateFlows for the UI, and it forwards start, pause and stop actions to the
 * ExerciseManager singleton. Starting must run in order: the server start call runs first, and its
 * response supplies the exerciseNo. Only after that are ExerciseDataManager filled and location
 * tracking started. Stopping reads that stored exerciseNo and the latest metrics snapshot to build
 * the end request, and tracking is stopped in the apiCall onFinally callback. A failed start is
 * reported to the screen through eventFlow, not through state.
 */
package com.pelrerio.platform.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.model.dto.challenge.request.ChallengeEndRequest
import com.pelrerio.platform.model.dto.challenge.response.ChallengeStartResult
import com.pelrerio.platform.model.dto.exercise.request.ExerciseEndRequest
import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResult
import com.pelrerio.platform.repository.ChallengeRepository
import com.pelrerio.platform.repository.ExerciseRepository
import com.pelrerio.platform.utils.apiCall
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

class ExerciseViewModel : ViewModel() {

    /**
     * 운동 화면에서 단발성 이벤트(에러 등) 처리를 위한 SharedFlow
     * StateFlow와 달리 이전 값을 캐시하지 않음
     */
    private val _eventFlow = MutableSharedFlow<ExerciseEvent>()
    /**
     * With the default MutableSharedFlow settings there is no replay and no extra buffer. So emit
     * suspends until current collectors take the event, and if no collector is active the event is
     * dropped.
     */
    val eventFlow: SharedFlow<ExerciseEvent> = _eventFlow.asSharedFlow()

    /**
     * At present this has one subclass, so a when over ExerciseEvent only has to handle
     * ExerciseStartFailed.
     */
    sealed class ExerciseEvent {
        data class ExerciseStartFailed(val message: String) : ExerciseEvent()
    }
    /**
     * This flow also exposes .value, which stopExercise reads directly to get the final totals
     * when the session ends.
     */
    private val metrics = ExerciseDataManager.metricsFlow

    // 1. 개별 UI 필드별 StateFlow 노출
    val elapsedSeconds = metrics.map { it.totalDuration.toLong() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /**
     * Each field uses SharingStarted.Eagerly, so it starts collecting when the ViewModel is
     * created and keeps the latest value. Because of this, .value is current even when no screen
     * is collecting, which togglePause relies on through isRunning.
     */
    val distance = metrics.map { it.totalDistance.toDouble() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    val pace = metrics.map { it.realtimePace }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    val calories = metrics.map { it.kilocalories }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val altitude = metrics.map { it.altitude }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    // GPS 실좌표로 매핑
    val currentLocation = metrics.map { snapshot ->
        if (snapshot.latitude != 0.0 && snapshot.longitude != 0.0) {
            // A coordinate is built only when both latitude and longitude are nonzero. For
            // example, (37.5, 0.0) maps to null, which matches the initial null before the first
            // snapshot.
            LatLng(snapshot.latitude, snapshot.longitude)
        } else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The path flows are passed through as they are from ExerciseDataManager, without mapping or
     * stateIn.
     */
    val pathCoords = ExerciseDataManager.pathCoords
    val pathColors = ExerciseDataManager.pathColors

    // ================================================================
    // 화면 전용 파생 상태
    // ================================================================
    val isRunning = combine(
        ExerciseDataManager.isExerciseActive,
        ExerciseDataManager.isExercisePaused
    ) { active, paused -> active && !paused }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // ================================================================
    // UI 전용 함수 (화면 호출용)
    // ================================================================
    fun startGpsWarmup(onPermissionDenied: (() -> Unit)? = null) {
        // Warm-up only forwards to ExerciseManager, and the optional permission-denied callback is
        // passed along unchanged.
        ExerciseManager.getInstance().startGpsWarmup(onPermissionDenied)
    }

    /**
     * 운동 시작 API 호출 후 GPS 추적 시작
     *
     * GPS 추적은 API 성공 후에만 시작:
     *   1. API 호출 (운동/챌린지 시작)
     *   2. 성공 응답에서 exerciseNo 획득
     *   3. GPS 추적 시작
     *
     * 챌린지이고 challengeNo가 있으면 챌린지 시작 API, 그 외에는 일반 운동 시작 API 호출
     */
    fun startExercise(
        exerciseCategory: String = "exercise",
        cycle: Double = 5.0,
        missionTime: Double? = null,
        missionValue: Double? = null,
        challengeNo: String? = null,
        gender: String? = null,
        weight: Double? = null,
        height: Double? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        // GPS 추적 시작 + ExerciseDataManager 초기화 공통 로직
        fun launchGpsTracking(exerciseNo: String) {
            // The exerciseNo and category are stored before tracking starts. stopExercise later
            // reads currentExerciseNo to decide whether an end API call is possible.
            ExerciseDataManager.setExerciseNo(exerciseNo)
            ExerciseDataManager.setExerciseCategory(exerciseCategory)
            ExerciseManager.getInstance().startLocationTrackingV2(
                cycle = cycle,
                exerciseNo = exerciseNo,
                exerciseCategory = exerciseCategory,
                missionTime = missionTime,
                missionValue = missionValue,
                challengeNo = challengeNo,
                gender = gender,
                weight = weight,
                height = height,
                onPermissionDenied = onPermissionDenied
            )
        }

        // 챌린지인 경우 챌린지 시작 API 호출
        if (exerciseCategory == "challenge" && challengeNo != null) {
            // This branch needs both the "challenge" category and a non-null challengeNo. If the
            // category is "challenge" but challengeNo is null, the general start API is used, yet
            // "challenge" is still passed on to tracking.
            apiCall(
                onError = { _eventFlow.emit(ExerciseEvent.ExerciseStartFailed("")) },
                onSuccess = { data: ChallengeStartResult? ->
                    if (data != null) {
                        // The exerciseNo exists only in the response. When data is null, a failure
                        // event is emitted and tracking never starts.
                        launchGpsTracking(data.exerciseNo)
                    } else {
                        _eventFlow.emit(ExerciseEvent.ExerciseStartFailed(""))
                    }
                },
                block = { ChallengeRepository.startChallenge(challengeNo) }
            )
        } else {
            // This is the general exercise start. It takes no arguments, and all the session
            // settings go only to startLocationTrackingV2.
            apiCall(
                onError = { _eventFlow.emit(ExerciseEvent.ExerciseStartFailed("")) },
                onSuccess = { data: ExerciseStartResult? ->
                    if (data != null) {
                        launchGpsTracking(data.exerciseNo)
                    } else {
                        _eventFlow.emit(ExerciseEvent.ExerciseStartFailed(""))
                    }
                },
                block = { ExerciseRepository.startExercise() }
            )
        }
    }

    fun togglePause() {
        val manager = ExerciseManager.getInstance()
        // The check reads the combined flag active && !paused. So pausing happens only when the
        // session is active and not paused. In every other case resume is called, including when
        // no session is active.
        if (isRunning.value) {
            manager.pauseLocationTracking()
        } else {
            manager.resumeLocationTracking()
        }
    }

    /**
     * 챌린지 여부에 따라 챌린지 종료 또는 운동 종료 API 호출 후 GPS 추적 종료
     *
     * @param playTts 종료 TTS 음성 재생 여부
     */
    fun stopExercise(playTts: Boolean = true) {
        // The three values are captured before the request is sent. The end request therefore
        // carries the metrics from this moment, even if tracking updates them while the call runs.
        val exerciseNo = ExerciseDataManager.currentExerciseNo
        val isChallenge = ExerciseDataManager.isChallenge()
        val final = ExerciseDataManager.metricsFlow.value

        // exerciseNo가 없으면 API 호출 없이 GPS 추적만 종료
        if (exerciseNo == null) {
            Timber.tag("[Exercise]").d("운동 종료 API 스킵: exerciseNo가 없음")
            ExerciseManager.getInstance().stopLocationTracking(playTts)
            return
        }

        if (isChallenge) {
            // stopLocationTracking is given to apiCall as onFinally rather than onSuccess. Field
            // names are mapped as follows: maxAltitude to highestAltitude, minAltitude to
            // lowestAltitude, totalAscent to totalElevationGain, and cadence to avgCadence.
            apiCall(
                onFinally = { ExerciseManager.getInstance().stopLocationTracking(playTts) },
                block = {
                    ChallengeRepository.endChallenge(
                        ChallengeEndRequest(
                            exerciseNo = exerciseNo,
                            totalDuration = final.totalDuration,
                            totalDistance = final.totalDistance,
                            highestAltitude = final.maxAltitude,
                            lowestAltitude = final.minAltitude,
                            totalElevationGain = final.totalAscent,
                            maxPace = final.maxPace,
                            avgPace = final.averagePace,
                            maxSpeed = final.maxSpeed,
                            avgSpeed = final.averageSpeed,
                            avgCadence = final.cadence,
                            totalCalories = final.kilocalories
                        )
                    )
                }
            )
        } else {
            // This builds the same field mapping as the challenge branch, but as an
            // ExerciseEndRequest sent to ExerciseRepository.endExercise.
            apiCall(
                onFinally = { ExerciseManager.getInstance().stopLocationTracking(playTts) },
                block = {
                    ExerciseRepository.endExercise(
                        ExerciseEndRequest(
                            exerciseNo = exerciseNo,
                            totalDuration = final.totalDuration,
                            totalDistance = final.totalDistance,
                            highestAltitude = final.maxAltitude,
                            lowestAltitude = final.minAltitude,
                            totalElevationGain = final.totalAscent,
                            maxPace = final.maxPace,
                            avgPace = final.averagePace,
                            maxSpeed = final.maxSpeed,
                            avgSpeed = final.averageSpeed,
                            avgCadence = final.cadence,
                            totalCalories = final.kilocalories
                        )
                    )
                }
            )
        }
    }

}
