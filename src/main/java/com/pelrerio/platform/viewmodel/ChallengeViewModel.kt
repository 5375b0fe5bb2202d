/*
 * Runs a two-stage GPS walking challenge. Stage 1 ends once the user is at least mission2Value
 * meters from the home point. Stage 2 ends once they are back within 25 m of home, with twice the
 * stage-1 minutes to do it. Each tick of ExerciseDataManager.metricsFlow updates the
 * remaining-time text, map location, remaining distance and description, then runs the stage-1
 * completion, stage-2 completion and time-expiry checks in that order. Those checks call
 * ChallengeRepository through apiCall and start, pause, resume or stop ExerciseManager tracking.
 * The steps share challengeNo, gpsTodayResult, memberMissionNo and curMissionOrder, so
 * setChallengeNo and fetchGpsToday must run before onCountdownFinished, or the later steps return
 * early. The UI reacts through missionEvent and resultData.
 */
package com.pelrerio.platform.viewmodel

import android.content.Context
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseDataUploader
import com.pelrerio.platform.manager.ExerciseDataManager.ExerciseMetrics
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.model.dto.challenge.request.GpsMission1EndRequest
import com.pelrerio.platform.model.dto.challenge.request.GpsMission2EndRequest
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.repository.ChallengeRepository
import com.pelrerio.platform.utils.apiCall
import com.pelrerio.platform.utils.formatDistance
import com.pelrerio.platform.utils.formatElapsedTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Most checks and requests return early until setChallengeNo has run and fetchGpsToday has filled
 * gpsTodayResult.
 */
class ChallengeViewModel : ViewModel() {

    /**
     * Content of the result screen. Only a stage-2 success sets isSuccess and exerciseNo. Expiry
     * results leave them at false and null, and onResultClose forwards them into Close.
     */
    data class GpsMissionResultData(
        val title: String,
        val description: String,
        val elapsedTime: String = "00:00",
        val secondStatLabel: String,
        val secondStatValue: String,
        val isSuccess: Boolean = false,
        val exerciseNo: String? = null
    )

    /**
     * One-shot UI signals sent through missionEvent, as opposed to the state kept in the
     * StateFlows below.
     */
    sealed class MissionEvent {
        /**
         * Emitted once per second with remainSeconds running from 60 down to 1 before stage 2
         * starts automatically.
         */
        data class Mission1CompleteCountdown(val remainSeconds: Int) : MissionEvent()
        data object StartMission2Now : MissionEvent()
        /**
         * The closures re-run the failed step with the arguments it was first called with, or take
         * the step's exit path.
         */
        data class NetworkError(
            val title: String,
            val description: String,
            val onRetry: () -> Unit,
            val onDismiss: () -> Unit
        ) : MissionEvent()
        /**
         * isSuccess is true only when onResultClose is called after a stage-2 success. Every error
         * and stop path passes false and null.
         */
        data class Close(val isSuccess: Boolean, val exerciseNo: String?) : MissionEvent()
        data object Haptic : MissionEvent()
    }

    /**
     * No replay and no extra buffer: with no collector an event is dropped, and with collectors
     * emit suspends until each has received it. That is why every emit runs in its own launched
     * coroutine.
     */
    private val _missionEvent = MutableSharedFlow<MissionEvent>()
    val missionEvent: SharedFlow<MissionEvent> = _missionEvent.asSharedFlow()

    /**
     * Null until fetchGpsToday succeeds. The distance, completion and expiry checks read it on
     * every tick and do nothing while it is null.
     */
    private val _gpsTodayResult = MutableStateFlow<GpsTodayResult?>(null)
    val gpsTodayResult: StateFlow<GpsTodayResult?> = _gpsTodayResult

    // 미션1 시작 응답에서 받은 memberMissionNo를 보관
    // 이후 스텝(1종료, 2시작, 2종료, 중단)에 전달
    private val _memberMissionNo = MutableStateFlow<String?>(null)
    /**
     * Filled only by a successful stage-1 start. The stage-1 end, stage-2 start and end, and stop
     * requests all return without calling the server while it is null.
     */
    val memberMissionNo: StateFlow<String?> = _memberMissionNo

    /**
     * Empty until setChallengeNo. Every repository request passes this value, so fetchGpsToday's
     * own argument does not set it.
     */
    private var challengeNo: String = ""

    /**
     * startGpsMission1 sets it to 1 and startGpsMission2 sets it to 2, each before its request is
     * sent. It picks the description, distance formula, completion check, failure text and stop
     * endpoint.
     */
    private val _curMissionOrder = MutableStateFlow(1)
    val curMissionOrder: StateFlow<Int> = _curMissionOrder

    /**
     * True only while the exercise is active and not paused. The completion and expiry checks
     * require it, so paused tracking cannot trigger them.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning = _isRunning.asStateFlow()

    private val _remainTimeText = MutableStateFlow("00:00")
    val remainTimeText = _remainTimeText.asStateFlow()

    private val _currentLocation = MutableStateFlow<LatLng?>(null)
    val currentLocation = _currentLocation.asStateFlow()

    private val _remainingDistance = MutableStateFlow<Float?>(null)
    val remainingDistance = _remainingDistance.asStateFlow()

    private val _resultData = MutableStateFlow<GpsMissionResultData?>(null)
    val resultData = _resultData.asStateFlow()

    // 미션 자동 전환 countdown job (60초짜리)
    private var autoStartJob: Job? = null

    // 현재 미션이 진행 중일 때 GPS 도달 확인 중복 호출 방지 플래그
    private var isMission1EndCalled = false
    /**
     * None of these flags is ever reset here. Each completion and the expiry handling can fire at
     * most once per ViewModel instance, even when a retry later succeeds.
     */
    private var isMission2EndCalled = false

    // 시간 만료 결과 처리 중복 방지 플래그 (stop 요청 실패 시 재시도 팝업으로 처리)
    private var isResultTriggered = false

    // 미션1 실제 걸린 시간(초): 미션1 도달 시 기록
    // 미션2 결과에서 경과 시간 합산에 사용
    private var mission1ElapsedSec: Long = 0

    // -- description --
    private val _missionDescription = MutableStateFlow("")
    /**
     * Rebuilt on every metrics tick from the description of the current stage, or empty while
     * gpsTodayResult is null.
     */
    val missionDescription: StateFlow<String> = _missionDescription.asStateFlow()

    init {
        observeExerciseData()
    }

    // 운동 데이터 구독 → 잔여시간, 현재위치, 잔여거리 등 업데이트
    private fun observeExerciseData() {
        // Merges the two manager flags into one running flag, so a pause alone is enough to block
        // the completion and expiry checks.
        viewModelScope.launch {
            combine(
                ExerciseDataManager.isExerciseActive,
                ExerciseDataManager.isExercisePaused
            ) { isActive, isPaused -> isActive && !isPaused }
                .collect { running ->
                    _isRunning.value = running
                }
        }

        viewModelScope.launch {
            // Each tick runs the display updates first, then the stage checks. The checks read
            // isRunning, which the other collector updates independently.
            ExerciseDataManager.metricsFlow.collect { metrics ->
                val totalSec = metrics.remainTime
                // remainTime is in seconds. For example, 125 gives 2 and 5, shown as "02:05".
                val min = totalSec / 60
                val sec = totalSec % 60
                _remainTimeText.value = "%02d:%02d".format(min, sec)

                // 현재 위치 업데이트 (지도 표시용)
                if (metrics.latitude != 0.0 || metrics.longitude != 0.0) {
                    // A (0.0, 0.0) pair is treated as having no fix, so the map keeps the last
                    // known location.
                    _currentLocation.value = LatLng(metrics.latitude, metrics.longitude)
                }

                // GPS Today 결과에서 현재 미션 순서의 설명 가져오기
                val gpsTodayResult = _gpsTodayResult.value
                // Any order other than 1 takes the stage-2 description.
                val missionDescription = if (_curMissionOrder.value == 1) {
                    gpsTodayResult?.mission1Description
                } else {
                    gpsTodayResult?.mission2Description
                }
                _missionDescription.value = missionDescription ?: ""

                // 잔여 거리 계산 (서버 응답의 집 위치 기준, 미션별 목표값 차감)
                updateRemainingDistance(metrics)

                // 미션 완료 체크: 목표 위치 도달 시 → 종료 요청까지 한번에 수행
                checkMission1Complete(metrics)
                // Both checks run on the same tick, but the stage-2 check returns at once while
                // curMissionOrder is still 1.
                checkMission2Complete(metrics)

                // 시간 만료 체크 → 서버에 중단 요청 + 결과화면 표시
                checkTimeExpired(metrics)
            }
        }
    }

    /**
     * Publishes meters still to go. It publishes null when gpsTodayResult is missing, when the fix
     * is (0.0, 0.0), or when the order is neither 1 nor 2.
     */
    private fun updateRemainingDistance(metrics: ExerciseMetrics) {
        val todayResult = _gpsTodayResult.value
        if (todayResult == null || (metrics.latitude == 0.0 && metrics.longitude == 0.0)) {
            _remainingDistance.value = null
            return
        }

        val distanceFromHome = distanceTo(
            metrics.latitude, metrics.longitude,
            todayResult.homeLatitude, todayResult.homeLongitude
        )

        // 미션2는 집 반경 25m 안에 들어오면 도착으로 본다
        _remainingDistance.value = when (_curMissionOrder.value) {
            // Stage 1 counts down to the target radius. With mission2Value 500 and the user 320 m
            // from home, 180 is shown, and 0 once the user is past 500.
            1 -> (todayResult.mission2Value - distanceFromHome).coerceAtLeast(0f)
            // Stage 2 counts down to the 25 m home radius. At 100 m from home, 75 is shown.
            2 -> (distanceFromHome - 25f).coerceAtLeast(0f)
            else -> null
        }
    }

    /**
     * Requires stage 1, no previous stage-1 end, running tracking and a non-zero fix.
     */
    private fun checkMission1Complete(metrics: ExerciseMetrics) {
        val todayResult = _gpsTodayResult.value ?: return
        if (_curMissionOrder.value != 1) return
        if (isMission1EndCalled) return
        if (!_isRunning.value) return
        if (metrics.latitude == 0.0 && metrics.longitude == 0.0) return

        val distanceFromHome = distanceTo(
            metrics.latitude, metrics.longitude,
            todayResult.homeLatitude, todayResult.homeLongitude
        )

        // Reaching exactly mission2Value counts. The flag is set before any request, so later
        // ticks cannot send a second end request.
        if (distanceFromHome >= todayResult.mission2Value) {
            isMission1EndCalled = true

            // 미션1 실제 소요 시간 기록 (목표 시간 - 잔여 시간 = 실제 걸린 시간)
            val targetSec = (todayResult.mission1Value * 60L)
            // With mission1Value 10 the limit is 600 s. A remainTime of 420 at arrival records 180
            // s. This assumes remainTime counts down from the stage-1 limit.
            mission1ElapsedSec = (targetSec - metrics.remainTime).coerceAtLeast(0L)

            viewModelScope.launch {
                _missionEvent.emit(MissionEvent.Haptic)
            }

            // Only the total distance at arrival is sent. A retry resends this same request.
            executeEndMission1(GpsMission1EndRequest(totalDistance = metrics.totalDistance))
        }
    }

    // 미션1 종료 → 성공 시 60초 카운트다운 → 미션2 자동 시작
    // 실패 시 재시도 팝업
    private fun executeEndMission1(endRequest: GpsMission1EndRequest) {
        // Quietly does nothing without gpsTodayResult, since the countdown needs it for the
        // stage-2 time.
        val todayResult = _gpsTodayResult.value ?: return
        // endGpsMission1 pauses tracking before its request. A failure keeps tracking paused while
        // the retry popup is shown.
        endGpsMission1(
            challengeNo = challengeNo,
            endRequest = endRequest,
            onSuccess = { startMission2Countdown(todayResult) },
            onError = {
                viewModelScope.launch {
                    _missionEvent.emit(
                        MissionEvent.NetworkError(
                            title = "네트워크 오류",
                            description = "네트워크 오류가 발생했어요.\n네트워크 확인 후\n재시도 해주세요.",
                            onRetry = { executeEndMission1(endRequest) },
                            onDismiss = { emitClose(isSuccess = false, exerciseNo = null) }
                        )
                    )
                }
            }
        )
    }

    /**
     * Stage 2 gets twice the stage-1 minutes in seconds, so mission1Value 10 gives 1200.0. The
     * countdown takes 60 one-second ticks, then sends Haptic, StartMission2Now and the start
     * request.
     */
    private fun startMission2Countdown(todayResult: GpsTodayResult) {
        val mission2Time = todayResult.mission1Value * 2.0 * 60

        // Cancelling any previous job prevents two countdowns from running and starting stage 2
        // twice.
        autoStartJob?.cancel()
        autoStartJob = viewModelScope.launch {
            for (seconds in 60 downTo 1) {
                _missionEvent.emit(MissionEvent.Mission1CompleteCountdown(seconds))
                delay(1000)
            }
            _missionEvent.emit(MissionEvent.Haptic)
            _missionEvent.emit(MissionEvent.StartMission2Now)
            executeStartMission2(mission2Time)
        }
    }

    // 사용자가 "시작" 즉시 탭 → autoStartJob 취소 후 즉시 미션2 시작 요청
    fun onMission2StartNow() {
        // Cancelling first stops the countdown from also calling executeStartMission2 later.
        autoStartJob?.cancel()
        autoStartJob = null

        // Uses the same stage-2 time formula as the countdown, so both paths start stage 2 with
        // the same limit.
        val todayResult = _gpsTodayResult.value ?: return
        val mission2Time = todayResult.mission1Value * 2.0 * 60
        executeStartMission2(mission2Time)
    }

    /**
     * Stage 2 sends no target value, because its goal is the fixed 25 m home radius. Dismissing
     * the popup stops tracking and asks the server to stop before closing.
     */
    private fun executeStartMission2(missionTime: Double) {
        startGpsMission2(
            challengeNo = challengeNo,
            missionTime = missionTime,
            missionValue = null,
            onError = {
                viewModelScope.launch {
                    _missionEvent.emit(
                        MissionEvent.NetworkError(
                            title = "네트워크 오류",
                            description = "네트워크 오류가 발생했어요.\n네트워크 확인 후\n재시도 해주세요.",
                            onRetry = { executeStartMission2(missionTime) },
                            onDismiss = { forceStopAndClose() }
                        )
                    )
                }
            }
        )
    }

    /**
     * Same guards as stage 1, but for stage 2 and its own flag.
     */
    private fun checkMission2Complete(metrics: ExerciseMetrics) {
        val todayResult = _gpsTodayResult.value ?: return
        if (_curMissionOrder.value != 2) return
        if (!_isRunning.value) return
        if (isMission2EndCalled) return
        if (metrics.latitude == 0.0 && metrics.longitude == 0.0) return

        val distanceFromHome = distanceTo(
            metrics.latitude, metrics.longitude,
            todayResult.homeLatitude, todayResult.homeLongitude
        )

        // Arrival means 25 m or closer to home, matching the radius subtracted in
        // updateRemainingDistance.
        if (distanceFromHome <= 25f) {
            isMission2EndCalled = true

            viewModelScope.launch {
                _missionEvent.emit(MissionEvent.Haptic)
            }

            // 도달 시점의 exerciseNo / metrics 값을 콜백 클로저에 고정
            val capturedExerciseNo = ExerciseDataManager.currentExerciseNo
            val capturedTotalDist = metrics.totalDistance
            val capturedRemainTime = metrics.remainTime

            // 미션2 도달 시점에 위치 추적 즉시 정지, 결과는 서버 응답 후에만 표시
            ExerciseManager.getInstance().stopLocationTracking()

            // A retry passes the same captured values, so the result always reflects the moment of
            // arrival.
            executeEndMission2(
                endRequest = GpsMission2EndRequest(totalDistance = capturedTotalDist),
                result = todayResult,
                capturedExerciseNo = capturedExerciseNo,
                capturedTotalDist = capturedTotalDist,
                capturedRemainTime = capturedRemainTime
            )
        }
    }

    // 미션2 종료 → 서버기록 → 결과화면
    // 실패 시 재시도 팝업
    private fun executeEndMission2(
        endRequest: GpsMission2EndRequest,
        result: GpsTodayResult,
        capturedExerciseNo: String?,
        capturedTotalDist: Int,
        capturedRemainTime: Int
    ) {
        // Shows the result only on success. Stage-2 time is its limit minus capturedRemainTime.
        // With mission1Value 10 and 900 s left, that is 1200 − 900 = 300 s, plus
        // mission1ElapsedSec 180, for 480 s in total.
        endGpsMission2(
            challengeNo = challengeNo,
            endRequest = endRequest,
            onSuccess = {
                val walkDistStr = formatDistance(capturedTotalDist)
                val mission2Time = result.mission1Value * 2.0 * 60
                val mission2ElapsedSec = (mission2Time.toLong() - capturedRemainTime).coerceAtLeast(0L)
                val totalElapsedSec = mission1ElapsedSec + mission2ElapsedSec
                val isLastMission = result.completedMissionCount + 1 >= result.totalMissionCount

                _resultData.value = GpsMissionResultData(
                    title = if (isLastMission) "챌린지 완주 성공!" else "챌린지 미션 성공!",
                    description = if (isLastMission) {
                        "보상 마일리지가 지급되었어요!\n마일리지는 마이페이지에서 확인할 수 있어요."
                    } else {
                        "${result.completedMissionCount + 1}번째 미션까지 성공했어요.\n챌린지 성공까지 계속 응원할게요!"
                    },
                    elapsedTime = formatElapsedTime(totalElapsedSec),
                    secondStatLabel = "이동 거리",
                    secondStatValue = walkDistStr,
                    isSuccess = true,
                    exerciseNo = capturedExerciseNo
                )
            },
            onError = {
                viewModelScope.launch {
                    // Dismissing closes the screen as a failure without a stop request, since
                    // tracking was already stopped on arrival.
                    _missionEvent.emit(
                        MissionEvent.NetworkError(
                            title = "네트워크 오류",
                            description = "네트워크 오류가 발생했어요.\n중단하시겠어요?",
                            onRetry = {
                                executeEndMission2(
                                    endRequest, result, capturedExerciseNo, capturedTotalDist, capturedRemainTime
                                )
                            },
                            onDismiss = {
                                emitClose(isSuccess = false, exerciseNo = null)
                            }
                        )
                    )
                }
            }
        )
    }

    /**
     * Fires when remainTime reaches zero or below while tracking runs. The failure result is built
     * from the current stage and is held until the stop request succeeds.
     */
    private fun checkTimeExpired(metrics: ExerciseMetrics) {
        val todayResult = _gpsTodayResult.value ?: return
        if (metrics.remainTime <= 0 && _isRunning.value && !isResultTriggered) {
            isResultTriggered = true

            viewModelScope.launch {
                // Runs only once per expiry: the flag blocks repeats, and a failed stop request
                // is retried from the error popup.
                _missionEvent.emit(MissionEvent.Haptic)
            }

            // 시간 만료 시 위치 추적 즉시 정지, 결과는 stopGpsMission 응답 후에만 표시
            ExerciseManager.getInstance().stopLocationTracking()

            // Here a fix needs both coordinates non-zero. Without one, the distance stays 0 and
            // the remaining-distance text is left empty.
            val myLat = metrics.latitude
            val myLng = metrics.longitude
            val hasLocation = (myLat != 0.0 && myLng != 0.0)
            val distanceFromHome = if (hasLocation) {
                distanceTo(myLat, myLng, todayResult.homeLatitude, todayResult.homeLongitude)
            } else {
                0f
            }

            // For any order other than 1 or 2 the method returns with no result and no stop
            // request, with the flag already set and tracking already stopped.
            val resultData = when (_curMissionOrder.value) {
                1 -> {
                    val remainingDist = if (hasLocation) {
                        (todayResult.mission2Value - distanceFromHome).coerceAtLeast(0f).toInt()
                    } else null
                    // Stage 1 reports its full limit as elapsed time, so mission1Value 10 shows
                    // 600 s.
                    GpsMissionResultData(
                        title = "챌린지 미션 실패",
                        description = "제한 시간 안에 밖으로 나가지 못했어요.\n챌린지 기간 안에 다시 도전할 수 있어요.",
                        elapsedTime = formatElapsedTime((todayResult.mission1Value * 60).toLong()),
                        secondStatLabel = "남은 거리",
                        secondStatValue = remainingDist?.let { formatDistance(it) } ?: ""
                    )
                }
                2 -> {
                    val remainingDist = if (hasLocation) {
                        (distanceFromHome - 25f).coerceAtLeast(0f).toInt()
                    } else null
                    // Stage 2 reports twice the stage-1 limit, so mission1Value 10 shows 1200 s.
                    GpsMissionResultData(
                        title = "챌린지 미션 실패",
                        description = "제한 시간 안에 집으로 돌아오지 못했어요.\n챌린지 기간 안에 다시 도전할 수 있어요.",
                        elapsedTime = formatElapsedTime((todayResult.mission1Value * 2 * 60).toLong()),
                        secondStatLabel = "남은 거리",
                        secondStatValue = remainingDist?.let { formatDistance(it) } ?: ""
                    )
                }
                else -> return
            }

            // stop API 성공 응답 후에만 결과 표시, 실패 시 재시도 팝업
            executeStopExpired(resultData)
        }
    }

    /**
     * The prepared result is published only after the server confirms the stop. A retry reuses the
     * same result object.
     */
    private fun executeStopExpired(resultData: GpsMissionResultData) {
        stopGpsMission(
            challengeNo = challengeNo,
            onSuccess = { _resultData.value = resultData },
            onError = {
                viewModelScope.launch {
                    _missionEvent.emit(
                        MissionEvent.NetworkError(
                            title = "네트워크 오류",
                            description = "네트워크 오류가 발생했어요.\n네트워크 확인 후\n재시도 해주세요.",
                            onRetry = { executeStopExpired(resultData) },
                            onDismiss = { emitClose(isSuccess = false, exerciseNo = null) }
                        )
                    )
                }
            }
        )
    }

    /**
     * Must be called before any start, end or stop request, since they all read this field.
     */
    fun setChallengeNo(challengeNo: String) {
        this.challengeNo = challengeNo
    }

    /**
     * Only fills gpsTodayResult. On failure the caller's onError is passed straight through to
     * apiCall.
     */
    fun fetchGpsToday(challengeNo: String, onError: (suspend () -> Unit)? = null) {
        apiCall(
            onError = onError,
            block = {
                ChallengeRepository.getGpsToday(challengeNo)
            },
            onSuccess = { result ->
                _gpsTodayResult.value = result
            }
        )
    }

    // ========== 사전 세팅 (웜업) ==========

    fun startGpsWarmup(onPermissionDenied: (() -> Unit)? = null) {
        // Forwards the optional denial callback to ExerciseManager unchanged.
        ExerciseManager.getInstance().startGpsWarmup(onPermissionDenied)
    }

    // ========== 카운트다운 완료 → API 호출 → measuring 전환 ==========

    fun onCountdownFinished(onPermissionDenied: () -> Unit) {
        // Stage 1 gets mission1Value minutes in seconds and mission2Value as the distance target,
        // so 10 and 500 become 600.0 and 500.0. Without gpsTodayResult nothing starts.
        val todayResult = _gpsTodayResult.value ?: return
        val missionTime = todayResult.mission1Value.toDouble() * 60
        val missionValue = todayResult.mission2Value.toDouble()
        executeStartMission1(missionTime, missionValue, onPermissionDenied)
    }

    /**
     * A retry calls the start again with the same time, target and denial callback.
     */
    private fun executeStartMission1(
        missionTime: Double,
        missionValue: Double,
        onPermissionDenied: () -> Unit
    ) {
        startGpsMission1(
            challengeNo = challengeNo,
            missionTime = missionTime,
            missionValue = missionValue,
            onError = {
                viewModelScope.launch {
                    _missionEvent.emit(
                        MissionEvent.NetworkError(
                            title = "네트워크 오류",
                            description = "네트워크 오류가 발생했어요.\n네트워크 확인 후\n재시도 해주세요.",
                            onRetry = { executeStartMission1(missionTime, missionValue, onPermissionDenied) },
                            onDismiss = { emitClose(isSuccess = false, exerciseNo = null) }
                        )
                    )
                }
            },
            onPermissionDenied = onPermissionDenied
        )
    }

    // ========== 중단 ==========

    fun pauseForStopConfirmation() {
        // Pairs with resumeAfterStopCancelled. While paused, isRunning turns false if the manager
        // reports the pause, which holds back the completion and expiry checks.
        ExerciseManager.getInstance().pauseLocationTracking()
    }

    fun resumeAfterStopCancelled() {
        ExerciseManager.getInstance().resumeLocationTracking()
    }

    /**
     * Stops tracking first, then closes the screen as a failure whether the stop request succeeds
     * or fails.
     */
    fun confirmStop() {
        ExerciseManager.getInstance().stopLocationTracking()

        // stop API 응답 후에만 페이지 종료(결과 화면은 띄우지 않음)
        stopGpsMission(
            challengeNo = challengeNo,
            onSuccess = { emitClose(isSuccess = false, exerciseNo = null) },
            onError = { emitClose(isSuccess = false, exerciseNo = null) }
        )
    }

    /**
     * With no result yet, it closes as a failure with no exercise number.
     */
    fun onResultClose() {
        val data = _resultData.value
        emitClose(isSuccess = data?.isSuccess ?: false, data?.exerciseNo)
    }

    /**
     * Runs in viewModelScope, so the upload is cancelled if the ViewModel is cleared first.
     */
    fun uploadExerciseLocationData(context: Context) {
        viewModelScope.launch {
            ExerciseDataUploader.uploadAllExerciseLocationData(context)
        }
    }

    /**
     * The order is set to 1 before the request. On success it stores the exercise number, category
     * and memberMissionNo, then starts tracking with the stage-1 time and target. A null result is
     * ignored.
     */
    private fun startGpsMission1(
        challengeNo: String,
        missionTime: Double,
        missionValue: Double?,
        onError: (suspend () -> Unit)? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        _curMissionOrder.value = 1
        apiCall(
            onError = onError,
            block = {
                ChallengeRepository.startGpsMission1(challengeNo)
            },
            onSuccess = { result ->
                if (result == null) return@apiCall

                ExerciseDataManager.setExerciseNo(result.exerciseNo)
                ExerciseDataManager.setExerciseCategory("gps")
                _memberMissionNo.value = result.memberMissionNo

                ExerciseManager.getInstance().startLocationTrackingV2(
                    exerciseNo = result.exerciseNo,
                    exerciseCategory = "gps",
                    missionTime = missionTime,
                    missionValue = missionValue,
                    challengeNo = challengeNo,
                    onPermissionDenied = onPermissionDenied
                )
            }
        )
    }

    /**
     * Tracking is paused before the memberMissionNo check. If memberMissionNo is null, tracking
     * stays paused and neither callback runs.
     */
    private fun endGpsMission1(
        challengeNo: String,
        endRequest: GpsMission1EndRequest,
        onSuccess: () -> Unit,
        onError: (suspend () -> Unit)? = null
    ) {
        ExerciseManager.getInstance().pauseLocationTracking()

        val memberMissionNo = _memberMissionNo.value ?: return
        apiCall(
            onError = onError,
            block = {
                ChallengeRepository.endGpsMission1(challengeNo, memberMissionNo, endRequest)
            },
            onSuccess = { onSuccess() }
        )
    }

    // 미션 자동 전환 시 호출 (미션2 시작)
    private fun startGpsMission2(
        challengeNo: String,
        missionTime: Double,
        missionValue: Double?,
        onError: (suspend () -> Unit)? = null
    ) {
        // Without memberMissionNo it returns before the order changes and before any request.
        val memberMissionNo = _memberMissionNo.value ?: return

        // The order becomes 2 before the server answers, so the stage-2 checks and stop endpoint
        // apply even if this request fails.
        _curMissionOrder.value = 2
        apiCall(
            onError = onError,
            block = {
                ChallengeRepository.startGpsMission2(challengeNo, memberMissionNo)
            },
            onSuccess = { result ->
                // 미션2는 GPS 추적만 이어서 사용 (미션1에서 시작한 exercise 그대로 유지):
                // 미션1 종료 때 멈춘 추적을 미션2 시간으로 재개
                ExerciseManager.getInstance().resumeLocationTracking(missionTime)
            }
        )
    }

    private fun endGpsMission2(
        challengeNo: String,
        endRequest: GpsMission2EndRequest,
        onSuccess: () -> Unit,
        onError: (suspend () -> Unit)? = null
    ) {
        // Without memberMissionNo, neither callback runs.
        val memberMissionNo = _memberMissionNo.value ?: return
        apiCall(
            onError = onError,
            block = {
                ChallengeRepository.endGpsMission2(challengeNo, memberMissionNo, endRequest)
            },
            onSuccess = { onSuccess() }
        )
    }

    /**
     * Chooses the stage-1 or stage-2 stop endpoint. When memberMissionNo is null it returns
     * without calling onSuccess or onError.
     */
    private fun stopGpsMission(
        challengeNo: String,
        onSuccess: () -> Unit,
        onError: (suspend () -> Unit)? = null
    ) {
        // memberMissionNo가 없으면(미션 시작 전) API를 호출하지 않음
        val memberMissionNo = _memberMissionNo.value ?: return
        // Read before launching, so the endpoint matches the stage at the moment of the call.
        val currentMissionOrder = _curMissionOrder.value
        apiCall(
            onError = onError,
            block = {
                if (currentMissionOrder == 1) ChallengeRepository.stopGpsMission1(challengeNo, memberMissionNo)
                else ChallengeRepository.stopGpsMission2(challengeNo, memberMissionNo)
            },
            onSuccess = { onSuccess() }
        )
    }

    // GPS 거리 계산
    private fun distanceTo(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double
    ): Float {
        // Location.distanceBetween writes the distance in meters into results[0]. A one-element
        // array receives only the distance.
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, results)
        return results[0]
    }

    // 위치 추적 정지 후 중단 요청, 응답과 무관하게 페이지 종료
    private fun forceStopAndClose() {
        // Used when the user dismisses a failed stage-2 start. It closes as a failure whatever the
        // stop response is.
        ExerciseManager.getInstance().stopLocationTracking()

        stopGpsMission(
            challengeNo = challengeNo,
            onSuccess = { emitClose(isSuccess = false, exerciseNo = null) },
            onError = { emitClose(isSuccess = false, exerciseNo = null) }
        )
    }

    /**
     * Launched so the suspending emit does not block the caller. If nothing is collecting, the
     * event is lost.
     */
    private fun emitClose(isSuccess: Boolean, exerciseNo: String?) {
        viewModelScope.launch {
            _missionEvent.emit(MissionEvent.Close(isSuccess, exerciseNo))
        }
    }

    /**
     * viewModelScope is cancelled when the ViewModel is cleared. This also cancels the countdown
     * explicitly so stage 2 is not started.
     */
    override fun onCleared() {
        super.onCleared()
        autoStartJob?.cancel()
    }
}
