package com.pelrerio.platform.service

import android.location.Location

import com.dortalor.basic2.utils.Debug

import java.util.Locale

class ExerciseMetricsCalculator(
    private var missionTime: Double?,
    private var userWeight: Double?,
    private var workoutType: String?,
) {
    private var exerciseStartTime: Long = 0
    private var missionStartTime: Long = 0  // Mission 시작 시간
    private var pauseStartTime: Long = 0
    private var totalPausedDuration: Long = 0
    private var missionPausedDuration: Long = 0  // Mission 타이머용 일시정지 시간
    private var locationHistory = mutableListOf<Location>()

    // 최근 페이스 계산을 위한 데이터 구조 (위치, 타임스탬프 쌍으로 저장)
    private var recentLocationData = mutableListOf<Pair<Location, Long>>()
    private val maxRecentDataCount = 10

    // 이전 고도 데이터 (상승고도 계산을 위해)
    private var previousAltitude: Double? = null

    // 누적 데이터
    private var totalDistance = 0.0
    private var maxAltitude = Double.NEGATIVE_INFINITY
    private var isPaused: Boolean = false
    private var totalAscent = 0.0

    // 최대값 추적을 위한 필드들
    private var maxSpeed = 0.0  // 최대속도 (m/s)
    private var maxPace = 0.0   // 최소페이스 (분/km) - 페이스가 낮을수록 빠름

    // 평균상승고도를 위한 필드들
    private var averageAscent = 0.0  // 평균상승고도 (m/min)


    fun getPaused() = isPaused

    fun isInitialized() = exerciseStartTime != 0L

    /**
     * This resets every total and timer. isInitialized() depends only on exerciseStartTime being
     * non-zero afterwards.
     */
    fun initialize() {
        exerciseStartTime = System.currentTimeMillis()
        missionStartTime = exerciseStartTime  // Mission 타이머도 함께 시작
        locationHistory.clear()
        totalDistance = 0.0
        maxAltitude = Double.NEGATIVE_INFINITY
        totalAscent = 0.0
        previousAltitude = null
        recentLocationData.clear()

        // 최대값 초기화
        maxSpeed = 0.0
        maxPace = 0.0
        averageAscent = 0.0

        pauseStartTime = 0
        totalPausedDuration = 0
        missionPausedDuration = 0
        isPaused = false
        Debug.printLog("###", "ExerciseMetricsCalculator initialized")
    }

    fun updateLocation(location: Location) {
        locationHistory.add(location)

        Debug.printLog("###", "updateLocation ${location}")
        // 최근 페이스 계산을 위한 데이터 추가
        val currentTime = System.currentTimeMillis()
        recentLocationData.add(Pair(location, currentTime))

        // 데이터 수 제한 (최대 10개)
        if (recentLocationData.size > maxRecentDataCount) {
            // This keeps a sliding window of the newest 10 fixes for realtime pace; the oldest is
            // dropped first.
            recentLocationData.removeAt(0)
        }

        // 누적 거리 업데이트 - 정확도 필터링 적용
        if (locationHistory.size > 1) {
            // The distance is measured from the previous stored fix, even one with poor accuracy.
            // Only the new fix's accuracy decides whether it is added.
            val distanceToLast = location.distanceTo(locationHistory[locationHistory.size - 2]).toDouble()
            val currentAccuracy = location.accuracy

            if (currentAccuracy <= 25.0f) { // 25m 이내 정확도만 거리 계산에 포함
                totalDistance += distanceToLast
                Debug.printLog("###", "totalDistance ${totalDistance}")
            }
        }

        // 최대 고도 업데이트 - 수직 정확도가 15m 이내인 경우에만
        if (location.hasAltitude() && location.hasVerticalAccuracy() &&
            location.verticalAccuracyMeters <= 15.0f && location.altitude > maxAltitude) {
            maxAltitude = location.altitude
        }

        // 누적 상승고도 업데이트 (정확도 필터링 적용)
        if (location.hasAltitude() && location.hasVerticalAccuracy()) {
            // The first accepted fix only seeds the baseline. Ascent needs 12 m vertical accuracy,
            // but the baseline moves at 15 m, so a 12–15 m fix shifts the baseline without adding
            // ascent.
            previousAltitude?.let { prevAlt ->
                val altitudeDiff = location.altitude - prevAlt
                // 수직 정확도가 12m 이내이고 상승이 있는 경우만 누적
                if (location.verticalAccuracyMeters <= 12.0f && altitudeDiff >= 0.1) { // 최소 10cm 이상 상승
                    totalAscent += altitudeDiff
                }
            }

            // 현재 고도를 이전 고도로 저장 (정확도 기준 만족시에만)
            if (location.verticalAccuracyMeters <= 15.0f) {
                previousAltitude = location.altitude
            }
        }

        // 최대 속도 업데이트 (GPS 속도 사용)
        if (location.hasSpeed() && location.speed >= 0.0f) {
            val currentSpeed = location.speed.toDouble()
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed
                Debug.printLog("###", "Max speed updated: ${String.format("%.2f", maxSpeed)}m/s (${String.format("%.2f", maxSpeed * 3.6)}km/h)")
            }
        }

        // 최대 페이스 업데이트 (최근 데이터 기반으로 계산)
        val currentPace = calculateRecentAveragePace()
        // A lower pace is faster, so maxPace keeps the smallest positive pace. 0 means no pace has
        // been recorded yet.
        if (currentPace > 0.0 && (maxPace == 0.0 || currentPace < maxPace)) {
            maxPace = currentPace
            Debug.printLog("###", "Max pace updated: ${String.format("%.2f", maxPace)}min/km")
        }
    }

    fun getMetrics(): Map<String, Any> {
        // Before initialize() there is no start time, so callers get an empty map.
        if (exerciseStartTime == 0L) return emptyMap()

        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - exerciseStartTime

        // 현재 일시정지 중이라면 현재 일시정지 시간도 포함하여 계산
        val currentPauseDuration = if (isPaused && pauseStartTime > 0) {
            currentTime - pauseStartTime
        } else {
            0L
        }

        // Active seconds are wall time minus finished pauses and any pause still running. For
        // example, 600000 ms elapsed with 60000 ms paused gives 540.0 s.
        val totalDuration = (elapsedTime - (totalPausedDuration + currentPauseDuration)) / 1000.0

        // Mission 진행 시간 계산
        val missionElapsedTime = currentTime - missionStartTime
        val totalMissionPausedDuration = missionPausedDuration + currentPauseDuration
        val missionDuration = (missionElapsedTime - totalMissionPausedDuration) / 1000.0

        // This can go negative once the mission time is over; the map clamps it to 0. For example,
        // a 1800 s mission at 540 s leaves 1260.
        val remainingTimeInSeconds = (missionTime ?: 0.0) - missionDuration
        // Metres per second times 3.6 gives km/h. For example, 1000 m over 500 s is 7.2 km/h.
        val averageSpeed = if (totalDuration > 0) totalDistance / totalDuration * 3.6 else 0.0 // km/h

        // 평균 페이스 계산 (분/km)
        val averagePace = if (totalDistance > 5.0 && totalDuration > 0) {
            // 5m 이상 이동한 경우에만 평균 페이스 계산
            val minutes = totalDuration / 60.0
            val kilometers = totalDistance / 1000.0
            // Pace is only computed past 5 m, so a tiny distance can't blow it up. For example,
            // 540 s over 1500 m is 9.0 min / 1.5 km = 6.0 min/km.
            minutes / kilometers
        } else {
            0.0
        }

        // 실시간 페이스 계산 (최근 데이터 기반으로 계산)
        val recentAveragePace = calculateRecentAveragePace()

        // 평균상승고도 계산 (m/min)
        val averageAscent = if (totalDuration > 0) {
            val minutes = totalDuration / 60.0
            totalAscent / minutes
        } else {
            0.0
        }

        // 분당 걸음수 계산
        val cadence = calculateCadence(totalDuration, totalDistance, averageSpeed / 3.6)

        // 칼로리 계산
        val kilocalories = userWeight?.let { weight ->
            if (weight > 0) {
                val durationInMinutes = totalDuration / 60.0
                calculateCalories(durationInMinutes, weight, workoutType, averageSpeed)
            } else {
                0
            }
        } ?: 0

        return mapOf(
            "totalDuration" to totalDuration.toInt(),
            "totalDistance" to totalDistance.toInt(),
            "maxAltitude" to if (maxAltitude != Double.NEGATIVE_INFINITY) maxAltitude.toInt() else 0,
            "totalAscent" to totalAscent.toInt(),
            "averagePace" to String.format(Locale.US, "%.1f", averagePace).toDouble(),
            "realtimePace" to String.format(Locale.US, "%.1f", recentAveragePace).toDouble(),
            "averageSpeed" to String.format(Locale.US, "%.1f", averageSpeed).toDouble(),
            "remainTime" to maxOf(0.0, remainingTimeInSeconds).toInt(),
            "maxSpeed" to String.format(Locale.US, "%.2f", maxSpeed).toDouble(), // m/s
            "maxPace" to if (maxPace > 0.0) String.format(Locale.US, "%.1f", maxPace).toDouble() else 0.0, // min/km
            "averageAscent" to String.format(Locale.US, "%.1f", averageAscent).toDouble(), // m/min
            "cadence" to cadence, // steps/min
            "kilocalories" to kilocalories // calories
        )
    }

    fun onPause() {
        isPaused = true
        pauseStartTime = System.currentTimeMillis()
        Debug.printLog("###", "ExerciseMetricsCalculator paused at ${pauseStartTime}")
    }

    fun onResume(newMissionTime: Double? = null) {
        // A pause is only counted if onPause() set its start. A resume with no pause adds nothing.
        if (pauseStartTime > 0) {
            val pauseDuration = System.currentTimeMillis() - pauseStartTime
            totalPausedDuration += pauseDuration
            missionPausedDuration += pauseDuration  // Mission 타이머에도 일시정지 시간 추가
            pauseStartTime = 0
            Debug.printLog("###", "ExerciseMetricsCalculator resumed, pause duration: ${pauseDuration}ms, total paused: ${totalPausedDuration}ms")
        }

        // 새로운 Mission 시작한 경우
        if (newMissionTime != null) {
            // Only the mission clock restarts. The exercise clock, distance and ascent keep
            // accumulating.
            missionStartTime = System.currentTimeMillis()
            missionPausedDuration = 0
            missionTime = newMissionTime
            Debug.printLog("###", "ExerciseMetricsCalculator new mission started: missionTime=$newMissionTime")
        }

        isPaused = false
    }

    fun updateConfig(missionTime: Double?, userWeight: Double?, workoutType: String?) {
        this.missionTime = missionTime
        this.userWeight = userWeight
        this.workoutType = workoutType
    }

    // 최근 위치 데이터를 이용한 실시간 페이스 계산
    private fun calculateRecentAveragePace(): Double {
        // 데이터 포인트가 2개 미만이면 계산 불가
        if (recentLocationData.size < 2) {
            return 0.0
        }

        var totalDistance = 0.0
        var totalTime = 0.0
        var validSegments = 0

        // 연속된 위치 쌍들을 확인하며 정보 수집
        for (i in 1 until recentLocationData.size) {
            val (prevLocation, prevTime) = recentLocationData[i-1]
            val (currLocation, currTime) = recentLocationData[i]

            // The times are receipt times from System.currentTimeMillis(), not the fix's own
            // timestamps.
            val timeDiff = (currTime - prevTime) / 1000.0 // 초 단위

            // 정확도가 적절하고 시간 간격이 유의미한 구간만 처리
            if (isLocationValidForDistance(currLocation) &&
                isLocationValidForDistance(prevLocation) &&
                timeDiff > 0.0) {

                val distance = currLocation.distanceTo(prevLocation).toDouble()

                totalDistance += distance
                totalTime += timeDiff

                validSegments++
            }
        }

        // 유효한 구간이 없거나 거리가 너무 짧으면 계산 안함
        if (totalDistance <= 3.0 || totalTime <= 0.0 || validSegments < 1) {
            return 0.0
        }

        // 페이스 계산 (분/km)
        val minutes = totalTime / 60.0
        val kilometers = totalDistance / 1000.0

        return minutes / kilometers
    }

    // 거리 계산에 적합한지 확인 - 정확도 기준
    private fun isLocationValidForDistance(location: Location): Boolean {
        // Fixes with no accuracy or an accuracy of 0 are excluded, as well as those worse than 25
        // m.
        return location.hasAccuracy() && location.accuracy > 0.0f && location.accuracy <= 25.0f
    }

    // 활동 유형별 칼로리 계산 (로컬 계산)
    private fun calculateCalories(durationMinutes: Double, weightKg: Double, workoutType: String?, averageSpeed: Double): Int {
        if (durationMinutes <= 0 || weightKg <= 0) return 0

        // 활동 유형별 MET 값 (속도 기반 최적화)
        val met = when (workoutType?.lowercase()) {
            "hiking" -> 7.0  // 하이킹
            "trail" -> 8.0  // 트레일 러닝
            "running" -> when {
                averageSpeed < 6.4 -> 6.0  // 6.4 km/h 미만 (걷기/천천히 조깅)
                averageSpeed < 8.0 -> 8.3  // 6.4-7.9 km/h
                averageSpeed < 9.7 -> 9.0 // 8.0-9.6 km/h (보통 속도 러닝)
                averageSpeed < 11.3 -> 10.5  // 9.7-11.2 km/h (빠른 러닝)
                averageSpeed < 12.9 -> 11.5  // 11.3-12.8 km/h (매우 빠른 러닝)
                else -> 12.5                 // 12.9+ km/h (스프린팅 수준)
            }
            "cycle" -> when {
                averageSpeed < 16.0 -> 6.0     // 16 km/h 미만 (여가용 자전거)
                averageSpeed < 19.2 -> 8.0    // 16.0-19.1 km/h (보통 속도 라이딩)
                averageSpeed < 22.4 -> 10.0   // 19.2-22.3 km/h (빠른 라이딩)
                averageSpeed < 25.6 -> 12.0   // 22.4-25.5 km/h (매우 빠른 라이딩)
                else -> 15.0                  // 25.6+ km/h (경쟁 수준)
            }
            else -> 6.0
        }

        // 칼로리 계산: MET × 체중(kg) × 시간(시간)
        val hours = durationMinutes / 60.0
        // Calories are MET × kg × hours, truncated. For example, 8.3 × 70 × 0.5 = 290.5 gives 290.
        return (met * weightKg * hours).toInt()
    }

    // 분당 걸음수 계산 (속도 기반 최적화)
    private fun calculateCadence(totalDuration: Double, distance: Double, averageSpeed: Double): Int {
        // A null type, zero duration or zero distance gives 0. Type matching below is exact,
        // including case.
        if (workoutType == null || totalDuration <= 0 || distance <= 0) return 0

        // 활동 유형별 속도 기반 분당 걸음수 계산 (수학적 공식)
        val stepsPerMinute = when (workoutType) {
            "hiking" -> {
                // 하이킹: 속도별 스트라이드 길이 변화
                val speedInMs = averageSpeed
                // The stride stays positive for any non-negative speed, so the division is
                // defined.
                val strideLength = 0.5 + (0.3 * speedInMs) // 0.5m + 0.3*속도
                if (strideLength > 0) speedInMs / strideLength * 60.0 else 0.0
            }
            "trail" -> {
                // 등산: 평지보다 짧은 스트라이드
                val speedInMs = averageSpeed
                val strideLength = 0.55 + (0.35 * speedInMs)
                if (strideLength > 0) speedInMs / strideLength * 60.0 else 0.0
            }
            "running" -> {
                // 러닝: 속도 증가시 스트라이드 길이 증가
                val speedInMs = averageSpeed
                val strideLength = 0.62 + (0.414 * speedInMs)
                if (strideLength > 0) speedInMs / strideLength * 60.0 else 0.0
            }
            "cycle" -> {
                // 사이클링: 페달링 빈도 기반 (속도 비례)
                averageSpeed * 3.6 * 2.5
            }
            else -> 0.0
        }

        return stepsPerMinute.toInt()
    }
}
