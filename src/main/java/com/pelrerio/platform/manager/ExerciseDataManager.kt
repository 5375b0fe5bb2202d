package com.pelrerio.platform.manager

import android.location.Location
import androidx.compose.ui.graphics.Color
import com.naver.maps.geometry.LatLng
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * 운동 데이터 관리자
 *
 * - 운동 세션 상태(활성/일시정지), 실시간 운동 지표, 경로 좌표/색상을 StateFlow로 제공
 * - 실제 지표 계산은 ExerciseMetricsCalculator에 위임
 */
object ExerciseDataManager {

    // ===== Private Constants =====
    private const val TAG = "ExerciseDataManager"

    /** 개발 모드 여부 - 유효 기준 안내 문구 선택에 사용 */
    private val isDev = true

    /** 자동저장 최소 운동 지속시간 (초) - 이 시간 미만이면 운동 없음으로 판단 */
    val minSaveDurationSeconds = 10L

    /** 자동저장 최소 운동 거리 (미터) - 이 거리 미만이면 운동 없음으로 판단 */
    val minSaveDistanceMeters = 10.0

    /** 유효한 운동 최소 지속시간 (초) - 자동저장 조건의 6배 */
    val minValidDurationSeconds = 60L

    /** 유효한 운동 최소 거리 (미터) - 자동저장 조건의 10배 */
    val minValidDistanceMeters = 100.0

    /** 운동 카테고리 상수 - 운동 관련 카테고리 (exercise) */
    const val EXERCISE_CATEGORY_EXERCISE = "exercise"

    /** 운동 카테고리 상수 - 챌린지 카테고리 (challenge) */
    const val EXERCISE_CATEGORY_CHALLENGE = "challenge"

    /** 운동 카테고리 상수 - GPS 카테고리 (gps) */
    const val EXERCISE_CATEGORY_GPS = "gps"

    /**
     * TTS 기능이 지원되는 운동 카테고리 목록
     * - exercise: 일반 운동
     * - challenge: 챌린지
     * - gps: GPS 운동
     */
    val TTS_SUPPORTED_CATEGORIES = setOf(
        EXERCISE_CATEGORY_EXERCISE,
        EXERCISE_CATEGORY_CHALLENGE,
        EXERCISE_CATEGORY_GPS
    )

    /** 현재 운동 번호 (외부에서 설정, null이면 미설정 상태) */
    private var _currentExerciseNo: String? = null

    // ===== Public StateFlows =====

    /**
     * 운동 활성 상태 (읽기 전용)
     */
    private val _isExerciseActive = MutableStateFlow(false)
    val isExerciseActive: StateFlow<Boolean> = _isExerciseActive.asStateFlow()

    /**
     * 일시정지 상태 (읽기 전용)
     * true: 운동 일시정지 중, false: 정상 운동 중
     */
    private val _isExercisePaused = MutableStateFlow(false)
    val isExercisePaused: StateFlow<Boolean> = _isExercisePaused.asStateFlow()

    /**
     * 실시간 운동 지표 (읽기 전용)
     * ExerciseMetricsCalculator에서 계산된 모든 지표를 담은 데이터
     */
    private val _metricsFlow = MutableStateFlow(ExerciseMetrics())
    val metricsFlow: StateFlow<ExerciseMetrics> = _metricsFlow.asStateFlow()

    /**
     * 경로 좌표 리스트 (읽기 전용)
     * 네이버지도 경로 구성 좌표 목록
     */
    private val _pathCoords = MutableStateFlow<List<LatLng>>(emptyList())
    val pathCoords: StateFlow<List<LatLng>> = _pathCoords.asStateFlow()

    /**
     * 경로 색상 리스트 (읽기 전용)
     * 페이스에 따른 경로 표시 색상 목록 (좌표 목록과 같은 순서)
     */
    private val _pathColors = MutableStateFlow<List<Color>>(emptyList())
    val pathColors: StateFlow<List<Color>> = _pathColors.asStateFlow()

    /** 현재 운동 카테고리 - 운동 종류 구분 (exercise, challenge, gps 등) */
    private var _exerciseCategory: String = "exercise"

    val currentExerciseNo: String? get() = _currentExerciseNo
    val exerciseCategory: String get() = _exerciseCategory

    // ===== Private Properties =====

    /** 운동 지표 계산기 - 실제 계산 로직을 담당 */
    private var calculator: ExerciseMetricsCalculator? = null

    /**
     * 운동 번호 설정
     *
     * @param exerciseNo 운동 번호
     */
    fun setExerciseNo(exerciseNo: String) {
        _currentExerciseNo = exerciseNo
        Timber.tag("[Exercise]").d("[$TAG] Exercise number set: ${exerciseNo}")
    }

    /**
     * 현재 운동 카테고리가 챌린지인지 확인
     */
    fun isChallenge(): Boolean {
        // Compares against the literal string rather than EXERCISE_CATEGORY_CHALLENGE; both hold
        // the same value.
        return _exerciseCategory == "challenge"
    }

    /**
     * 운동 카테고리 설정
     */
    fun setExerciseCategory(category: String) {
        _exerciseCategory = category
        Timber.tag("[Exercise]").d("[$TAG] Exercise category set: ${category}")
    }



    /**
     * 운동 세션 시작
     * 모든 StateFlow를 초기화하고 ExerciseMetricsCalculator를 시작
     *
     * @param missionTime 미션 시간 - 챌린지 모드 등에서 사용
     * @param userWeight 사용자 체중 (킬로그램)
     * @param exerciseCategory 운동 카테고리 (exercise, challenge 등)
     */
    fun startSession(missionTime: Double? = null, userWeight: Double? = null, exerciseCategory: String? = "exercise") {
        Timber.tag("[Exercise]").d("[$TAG] Starting exercise session: category=$exerciseCategory, weight=$userWeight")

        // 운동 카테고리 설정
        _exerciseCategory = exerciseCategory ?: "exercise"

        // 운동 지표 계산기 초기화
        calculator = ExerciseMetricsCalculator(missionTime, userWeight, exerciseCategory).apply {
            initialize()
        }

        // 상태 초기화
        _isExerciseActive.value = true
        _isExercisePaused.value = false
        // The metrics, path and flags are reset on every start, so a new session never shows the
        // previous session's route.
        _metricsFlow.value = ExerciseMetrics()

        // 경로 초기화
        _pathCoords.value = emptyList()
        _pathColors.value = emptyList()
    }

    /**
     * 운동 세션 종료
     * 모든 StateFlow를 초기화하고 Calculator를 해제
     */
    fun stopSession() {
        Timber.tag("[Exercise]").d("[$TAG] Stopping exercise session")

        _isExerciseActive.value = false
        _isExercisePaused.value = false
        // The exercise number is cleared on stop; it must be set again for the next session.
        _currentExerciseNo = null

        // 운동 카테고리 초기화
        _exerciseCategory = "exercise"

        // The calculator is dropped here, so later updateLocation, syncMetrics, pause and resume
        // calls find no calculator and do nothing with it.
        calculator = null
        _metricsFlow.value = ExerciseMetrics()

        // 경로 초기화
        _pathCoords.value = emptyList()
        _pathColors.value = emptyList()
    }

    /**
     * 운동 일시정지
     * 활성 상태이고 일시정지 중이 아닐 때만 동작
     */
    fun pauseSession() {
        // Repeated pause calls are ignored, so the calculator's onPause runs at most once per
        // pause.
        if (_isExerciseActive.value && !_isExercisePaused.value) {
            Timber.tag("[Exercise]").d("[$TAG] Pausing exercise session")
            _isExercisePaused.value = true
            calculator?.let {
                // Calculator 일시정지
                it.onPause()
            }
        }
    }

    /**
     * 운동 재개
     * 활성 상태이고 일시정지 중일 때만 동작
     *
     * @param newMissionTime 새로운 미션 시간 (선택사항, 챌린지 모드에서 사용)
     */
    fun resumeSession(newMissionTime: Double? = null) {
        // Resume only acts after a pause, so onResume is never called twice for one pause.
        if (_isExerciseActive.value && _isExercisePaused.value) {
            Timber.tag("[Exercise]").d("[$TAG] Resuming exercise session")
            _isExercisePaused.value = false
            calculator?.let {
                // Calculator 재개 (미션 시간 전달)
                it.onResume(newMissionTime)
            }
        }
    }

    /**
     * GPS 위치 업데이트 (Calculator 전달)
     * 받은 위치로 Calculator의 updateLocation() 호출 후
     * 지표와 경로를 갱신
     *
     * 처리 조건:
     * - 세션이 활성 상태일 때
     * - 일시정지 상태가 아닐 때
     */
    fun updateLocation(location: Location) {
        // 처리 조건: Session 활성 + 일시중지 아님
        if (!_isExerciseActive.value || _isExercisePaused.value) return
        Timber.tag("[Exercise]").d("updateLocation ${location}")

        // With no calculator (before startSession or after stopSession) the fix is dropped without
        // effect.
        calculator?.let { calc ->
            // 1. Calculator.updateLocation() - 거리/속도/페이스 계산
            calc.updateLocation(location)

            // 2. Calculator.getMetrics() - 계산 결과 가져오기
            calc.getMetrics()?.let { metrics ->

                Timber.tag("[Exercise]").d("updateLocation metrics ${metrics}")
                // 3. StateFlow로 배출
                updateMetricsFlow(metrics, location.latitude, location.longitude, location.altitude)

                // 경로 업데이트

                // GPS 신호 체크 - 위도/경도가 0이면 아직 위치를 잡지 못한 상태
                if (location.latitude == 0.00) {
                    // Only exits this let block; the metrics update above has already happened.
                    return@let
                }
                if (location.longitude == 0.00) {
                    return@let
                }

                val latLng = LatLng(location.latitude, location.longitude)
                // A point equal to the last one is skipped, so a stationary fix adds no duplicate
                // vertex. Coordinates and colors are appended together so both lists stay the same
                // length and index-aligned.
                if (_pathCoords.value.lastOrNull() != latLng) {
                    _pathCoords.value = _pathCoords.value + latLng
                    _pathColors.value = _pathColors.value + getColorForPace(metrics.realtimePace)
                }
            }
        }
    }

    /**
     * Calculator 상태 강제 동기화
     * StateFlow를 현재 Calculator 상태로 강제 업데이트 (위치 정보는 기존 값 유지)
     */
    fun syncMetrics() {
        // Location fields are taken from the last emitted metrics, so this refreshes the figures
        // without moving the current position.
        if (_isExerciseActive.value) {
            calculator?.let { calc ->
                calc.getMetrics()?.let { metrics ->
                    updateMetricsFlow(metrics, _metricsFlow.value.latitude, _metricsFlow.value.longitude, _metricsFlow.value.altitude)
                }
            }
        }
    }

    /**
     * StateFlow 업데이트 (내부 함수)
     * Calculator로부터 받은 지표를 StateFlow로 변환하여 전달
     * 위치 정보도 함께 포함
     */
    private fun updateMetricsFlow(metrics: ExerciseMetrics, lat: Double, lng: Double, alt: Double) {
        // Latitude, longitude and altitude from the calculator are replaced by the passed values.
        _metricsFlow.value = metrics.copy(
            latitude = lat,
            longitude = lng,
            altitude = alt
        )
    }

    /**
     * 경로 색상 결정 (네이버지도 Polyline용)
     *
     * 페이스(초/km) 구간별 색상:
     * - 0 이하: 초록
     * - 300 이하: 빨강
     * - 420 이하: 노랑
     * - 그 외: 초록
     */
    private fun getColorForPace(paceMinPerKm: Double): Color {
        // The parameter holds minutes per km; the bands are in seconds. Example: 4.5 min/km gives
        // 270 s, which is red; 6.5 min/km gives 390 s, yellow; 8 min/km gives 480 s and falls
        // through to the default green.
        val paceSeconds = paceMinPerKm * 60  // 페이스를 초(seconds) 단위로 변환
        return when {
            // A pace of zero or below (no movement yet) shares the same green as the slowest band.
            paceSeconds <= 0 -> Color(0xFF72D545)      // 초록
            paceSeconds <= 300 -> Color(0xFFEA5514)    // 빨강
            paceSeconds <= 420 -> Color(0xFFFFDD53)    // 노랑
            else -> Color(0xFF72D545)                  // 기본값
        }
    }

    data class ExerciseMetrics(
        val totalDuration: Int = 0,           // 총 운동시간
        val totalDistance: Int = 0,           // 총 이동거리
        val maxAltitude: Int = 0,             // 최고고도
        val minAltitude: Double = 0.0,        // 최저고도
        val totalAscent: Int = 0,             // 누적상승
        val averagePace: Double = 0.0,        // 평균페이스
        val realtimePace: Double = 0.0,       // 실시간페이스
        val averageSpeed: Double = 0.0,       // 평균속도
        val remainTime: Int = 0,              // 남은시간
        val maxSpeed: Double = 0.0,           // 최대속도
        val maxPace: Double = 0.0,            // 최고페이스
        val averageAscent: Double = 0.0,      // 평균상승
        val cadence: Int = 0,                 // 분당걸음
        val kilocalories: Int = 0,            // 소모칼로리
        val altitude: Double = 0.0,           // 현재 고도
        val latitude: Double = 0.0,           // 현재 위도
        val longitude: Double = 0.0           // 현재 경도
    )

    // ===== 자동저장 조건 확인 함수 =====

    /**
     * 자동저장할 운동인지 여부 확인 (10초 + 10m 기준)
     *
     * 10초 이상과 10m 이상의 운동만 저장 대상으로 판단합니다.
     * 이 최소 기준 미만은 운동으로 판단되지 않습니다.
     *
     * @param durationSeconds 운동 지속시간 (초)
     * @param distanceMeters 이동거리 (미터)
     * @return 자동저장 가능 여부 (지속시간 + 거리 모두 기준 이상)
     */
    fun isSaveableExercise(durationSeconds: Long, distanceMeters: Double): Boolean {
        /**
         * Both limits are inclusive and both must hold: 10 s with 10.0 m passes, while 9 s with
         * any distance fails.
         */
        return durationSeconds >= minSaveDurationSeconds && distanceMeters >= minSaveDistanceMeters
    }

    /**
     * 자동저장할 운동인지 여부 확인 (현재 metrics 기반)
     *
     * 현재 ExerciseMetrics의 지속시간과 거리를 기준으로 자동저장 가능 여부를 확인합니다.
     *
     * @return 자동저장 가능 여부 (10초 이상 AND 10m 이상)
     */
    fun isSaveableExercise(): Boolean {
        val currentMetrics = _metricsFlow.value
        // totalDistance is an Int, so the distance is already whole meters when compared against
        // 10.0.
        return isSaveableExercise(
            currentMetrics.totalDuration.toLong(),
            currentMetrics.totalDistance.toDouble()
        )
    }

    /**
     * 유효한 운동인지 여부 확인
     *
     * 운동으로 인정되는 최소 기준: 1분 이상 + 100m 이상
     * - 자동저장 조건(10초+10m)보다 엄격한 기준
     *
     * @param durationSeconds 운동 지속시간 (초)
     * @param distanceMeters 이동거리 (미터)
     * @return 유효한 운동 여부 (1분 이상 AND 100m 이상)
     */
    fun isValidExercise(durationSeconds: Long, distanceMeters: Double): Boolean {
        // Inclusive on both limits: 60 s with 100 m is valid, 59 s or 99 m is not.
        return durationSeconds >= minValidDurationSeconds && distanceMeters >= minValidDistanceMeters
    }

    /**
     * 유효한 운동인지 여부 확인 (현재 metrics 기반)
     *
     * @return 유효한 운동 여부 (1분 이상 AND 100m 이상)
     */
    fun isValidExercise(): Boolean {
        val currentMetrics = _metricsFlow.value
        return isValidExercise(
            currentMetrics.totalDuration.toLong(),
            currentMetrics.totalDistance.toDouble()
        )
    }

    /**
     * 유효 기준 시간 안내 문구
     *
     * @return 개발 모드면 "1분", 아니면 "15분"
     */
    fun getValidTimeText(): String{
        // isDev is fixed to true, so this returns "1분", which matches minValidDurationSeconds.
        if (isDev) return "1분"
        else return "15분"
    }

    fun getValidDistanceText(): String {
        // With isDev true this returns "100m", matching minValidDistanceMeters.
        if (isDev) return "100m"
        else return "2km"
    }

    fun getSpeedThresholds(): Pair<Double, Double> {
        // Both values of the pair are always 0.5.
        return Pair(0.5, 0.5)
    }
}
