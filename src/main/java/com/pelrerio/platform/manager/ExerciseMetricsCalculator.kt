package com.pelrerio.platform.manager

import android.location.Location
import java.util.Locale
import timber.log.Timber

/**
 * 운동 메트릭스 계산을 담당하는 클래스
 */
class ExerciseMetricsCalculator(
    private var missionTime: Double?,
    private var userWeight: Double?,
    private var exerciseType: String?
) {
    
    // 운동 데이터 계산을 위한 변수들
    private var exerciseStartTime: Long = 0
    private var missionStartTime: Long = 0
    private var locationHistory = mutableListOf<Location>()
    private var totalDistance = 0.0
    private var maxAltitude = Double.NEGATIVE_INFINITY
    private var minAltitude = Double.POSITIVE_INFINITY
    private var totalAscent = 0.0
    private var previousAltitude: Double? = null
    
    // 최근 위치 데이터 추적 (순간 속도, 순간 페이스 계산용)
    private var recentLocationData = mutableListOf<Pair<Location, Long>>()
    private val maxRecentDataCount = 10 // 최근 10개 위치의 데이터 추적
    
    // 최대값 추적 변수들
    private var maxSpeed = 0.0
    private var maxPace = 0.0
    
    // 일시정지 관련 변수들
    private var pauseStartTime: Long = 0
    private var totalPausedDuration: Long = 0
    private var missionPausedDuration: Long = 0 // missionTime용 일시정지 시간 추적
    var paused = false
        private set
    
    /**
     * 계산기 초기화
     */
    fun initialize() {
        exerciseStartTime = System.currentTimeMillis()
        missionStartTime = exerciseStartTime
        locationHistory.clear()
        totalDistance = 0.0
        maxAltitude = Double.NEGATIVE_INFINITY
        minAltitude = Double.POSITIVE_INFINITY
        totalAscent = 0.0
        previousAltitude = null
        recentLocationData.clear()
        
        // 최대값 초기화
        maxSpeed = 0.0
        maxPace = 0.0
        
        // 일시정지 시간 초기화
        pauseStartTime = 0
        totalPausedDuration = 0
        missionPausedDuration = 0
        paused = false
        
        Timber.tag("[Exercise]").d("ExerciseMetricsCalculator initialized")
    }
    
    /**
     * 위치 업데이트
     */
    fun updateLocation(location: Location) {
        // 새 위치 추가
        locationHistory.add(location)
        
        Timber.tag("[Exercise]").d("updateLocation ${location}")
        
        // 최근 위치 데이터 추적 (순간 계산용)
        val currentTime = System.currentTimeMillis()
        recentLocationData.add(Pair(location, currentTime))
        if (recentLocationData.size > maxRecentDataCount) {
            // Keeps a sliding window of the latest 10 fixes; the oldest is dropped first.
            recentLocationData.removeAt(0)
        }
        
        // 거리 계산 (누적) - 정확도 확인
        if (locationHistory.size > 1) {
            // A fix that fails the accuracy check is taken out of the history again, so the next
            // accepted segment is measured from the last accepted point.
            val prevLocation = locationHistory[locationHistory.size - 2]
            val distance = location.distanceTo(prevLocation).toDouble()
            
            // 정확도가 충분히 좋을 때만 거리 누적 (위치 정확도 25미터 이하)
            if (location.accuracy <= 25f) {
                totalDistance += distance
                Timber.tag("[Exercise]").d("totalDistance ${totalDistance}") 
            } else {
                locationHistory.removeAt(locationHistory.size - 1)
            }
        }
        
        // 고도 정보 처리 (정확도 15미터 이하 + 정 방향 이동만)
        if (location.hasAltitude() && location.hasVerticalAccuracy() && location.verticalAccuracyMeters <= 15f) {
            // 최대고도 업데이트
            if (location.altitude > maxAltitude) {
                maxAltitude = location.altitude
            }
            // 최저고도 업데이트
            if (location.altitude < minAltitude) {
                minAltitude = location.altitude
            }
            
            // 고도 변화 계산 (상승 방향만 누적)
            if (previousAltitude != null) {
                // previousAltitude only holds readings that passed the 15 m vertical filter, so a
                // rejected reading never starts or ends an ascent segment.
                val altitudeChange = location.altitude - previousAltitude!!
                
                // 고도 변화 처리 (더 정밀한 정확도 필터링)
                if (location.verticalAccuracyMeters <= 12f && altitudeChange >= 0.1) {
                    // 더 정밀한 수직 정확도(12미터 이하) + 0.1미터 이상 상승만 누적
                    totalAscent += altitudeChange
                }
            }
            
            // 기본 필터링 통과시에만 이전 고도 업데이트
            if (location.verticalAccuracyMeters <= 15f) {
                previousAltitude = location.altitude
            }
        }
        
        // 속도 계산 (GPS 제공 속도 사용)
        if (location.hasSpeed() && location.speed >= 0) {
            val currentSpeed = location.speed.toDouble()
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed
                Timber.tag("[Exercise]").d("Max speed updated: ${String.format("%.2f", maxSpeed)}m/s (${String.format("%.2f", maxSpeed * 3.6)}km/h)")
            }
        }
        
        // 페이스 계산 (최근 위치들 사이의 평균 시간당 페이스)
        val recentPace = calculateRecentAveragePace()
        // Pace is lower when faster, so the best pace is the smallest positive value; 0.0 marks
        // "none yet" and is replaced by the first valid pace.
        if (recentPace > 0 && (maxPace == 0.0 || recentPace < maxPace)) {
            maxPace = recentPace
            Timber.tag("[Exercise]").d("Max pace updated: ${String.format("%.2f", maxPace)}min/km")
        }
    }
    
    /**
     * 현재 운동 메트릭스 반환
     */
    fun getMetrics(): ExerciseDataManager.ExerciseMetrics? {
        // Zero means initialize() has not been called yet; no metrics exist before that.
        if (exerciseStartTime == 0L) return null
        
        val currentTime = System.currentTimeMillis()
        val totalElapsedMillis = currentTime - exerciseStartTime
        
        // 현재 일시정지 중이면 현재 일시정지 시간도 계산에 포함
        val currentPauseDuration = if (paused && pauseStartTime > 0) {
            currentTime - pauseStartTime
        } else {
            0L
        }
        
        // 일시정지 시간을 제외한 실제 운동 시간 계산
        val elapsedSeconds = (totalElapsedMillis - (totalPausedDuration + currentPauseDuration)) / 1000.0
        
        // missionTime용 시간 계산 (별도의 일시정지 추적 사용)
        val missionElapsedSeconds = (currentTime - missionStartTime - (missionPausedDuration + currentPauseDuration)) / 1000.0
        
        // 남은 시간 계산 (missionTime - 실제 경과한 운동 시간)
        val remainingTime = (missionTime ?: 0.0) - missionElapsedSeconds
        
        // 속도 (평균, km/h) - 일시정지 시간 제외
        val avgSpeed = if (elapsedSeconds > 0) {
            (totalDistance / elapsedSeconds) * 3.6 // m/s를 km/h로 변환
        } else {
            0.0
        }
        
        // 페이스 (평균, min/km) - 일시정지 시간 제외
        val avgPace = if (totalDistance > 5.0 && elapsedSeconds > 0) {
            (elapsedSeconds / 60.0) / (totalDistance / 1000.0) // 분/km
        } else {
            0.0
        }
        
        // 현재 순간 페이스 (최근 위치들 사이의 평균)
        val currentPace = calculateRecentAveragePace()
        
        // 상승속도 (m/min) - 일시정지 시간 제외
        val ascentRate = if (elapsedSeconds > 0) {
            totalAscent / (elapsedSeconds / 60.0)
        } else {
            0.0
        }
        
        // 케이던스 (SPM) - GPS 데이터 기반 추정
        val cadence = calculateCadence(elapsedSeconds, totalDistance, avgSpeed / 3.6)
        
        // 소모 칼로리 (일시정지 시간 제외)
        val calories = if (userWeight != null && userWeight!! > 0) {
            calculateCalories(
                elapsedSeconds / 60.0, 
                userWeight!!, 
                exerciseType, 
                avgSpeed
            )
        } else {
            0
        }
        
        return ExerciseDataManager.ExerciseMetrics(
            totalDuration = elapsedSeconds.toInt(),
            totalDistance = totalDistance.toInt(),
            maxAltitude = if (maxAltitude == Double.NEGATIVE_INFINITY) 0 else maxAltitude.toInt(),
            minAltitude = if (minAltitude == Double.POSITIVE_INFINITY) 0.0 else minAltitude,
            totalAscent = totalAscent.toInt(),
            averagePace = String.format(Locale.ROOT, "%.1f", avgPace).toDouble(),
            realtimePace = String.format(Locale.ROOT, "%.1f", currentPace).toDouble(),  // 순간 페이스 추가
            averageSpeed = String.format(Locale.ROOT, "%.1f", avgSpeed).toDouble(),
            remainTime = Math.max(0.0, remainingTime).toInt(),
            maxSpeed = String.format(Locale.ROOT, "%.2f", maxSpeed).toDouble(),
            maxPace = if (maxPace > 0) String.format(Locale.ROOT, "%.1f", maxPace).toDouble() else 0.0,
            averageAscent = String.format(Locale.ROOT, "%.1f", ascentRate).toDouble(),
            cadence = cadence,
            kilocalories = calories
        )
    }
    
    /**
     * 일시정지 상태 설정
     */
    fun onPause() {
        paused = true
        // A second onPause without onResume overwrites pauseStartTime, so the earlier part of that
        // pause is counted as exercise time.
        pauseStartTime = System.currentTimeMillis()
        Timber.tag("[Exercise]").d("ExerciseMetricsCalculator paused at ${pauseStartTime}")
    }
    
    /**
     * 재개 상태 설정 (새로운 missionTime 정보 포함)
     */
    fun onResume(newMissionTime: Double? = null) {
        // Zero means no pause is open, so onResume without a prior onPause adds no paused time.
        if (pauseStartTime > 0) {
            val pauseEndTime = System.currentTimeMillis()
            val pauseDuration = pauseEndTime - pauseStartTime
            totalPausedDuration += pauseDuration
            missionPausedDuration += pauseDuration // missionTime용으로도 누적
            pauseStartTime = 0
            Timber.tag("[Exercise]").d("ExerciseMetricsCalculator resumed, pause duration: ${pauseDuration}ms, total paused: ${totalPausedDuration}ms")
        }
        
        // 새로운 missionTime 정보가 있으면 업데이트
        if (newMissionTime != null) {
            // A new mission restarts its clock and pause total but leaves distance, ascent and
            // exercise time untouched.
            missionStartTime = System.currentTimeMillis()
            missionPausedDuration = 0 // 새로운 미션 시작시 missionTime용 일시정지 시간 초기화
            missionTime = newMissionTime
            Timber.tag("[Exercise]").d("ExerciseMetricsCalculator new mission started: missionTime=${newMissionTime}")
        }
        
        paused = false
    }
    
    /**
     * 최근 위치들을 기반으로 평균 시간당 페이스 계산
     */
    private fun calculateRecentAveragePace(): Double {
        if (recentLocationData.size < 2) {
            return 0.0
        }
                
        val recentCount = recentLocationData.size
        
        // 최근 N개 위치의 총 거리, 총 시간, 페이스 계산
        var totalRecentDistance = 0.0
        var totalRecentTime = 0.0
        var paceCount = 0
        
        for (i in 1 until recentCount) {
            val prevData = recentLocationData[i - 1]
            val currentData = recentLocationData[i]
            
            // Times are the wall-clock arrival times of updates, not the fix timestamps inside
            // Location.
            val timeDiff = (currentData.second - prevData.second) / 1000.0 // 초 단위
            
            // 위치 유효성 및 거리 계산
            if (isLocationValidForDistance(currentData.first) && 
                isLocationValidForDistance(prevData.first) && 
                timeDiff > 0) {
                
                val distance = currentData.first.distanceTo(prevData.first).toDouble()
                totalRecentDistance += distance
                totalRecentTime += timeDiff
                paceCount++
            }
        }
        
        // 너무 적은 데이터로 계산하지 않도록 조건 확장 (최소 3m, 최소 1개 데이터)
        return if (totalRecentDistance > 3.0 && totalRecentTime > 0 && paceCount >= 1) {
            // 위치들 사이의 평균 시간당 페이스: 총 시간 / 총 거리
            (totalRecentTime / 60.0) / (totalRecentDistance / 1000.0) // 분/km
        } else {
            0.0
        }
    }
    
    /**
     * 거리 계산을 위한 위치 유효성 검증 (정확도만 확인)
     */
    private fun isLocationValidForDistance(location: Location): Boolean {
        // A fix without accuracy, or with accuracy 0, is treated as unusable.
        return location.hasAccuracy() && 
               location.accuracy > 0 && 
               location.accuracy <= 25f  // 25m 정확도 필터
    }
    
    /**
     * 칼로리 계산 (MET 기반, 속도별 세분화)
     */
    private fun calculateCalories(durationMinutes: Double, weightKg: Double, exerciseType: String?, avgSpeed: Double): Int {
        // Guards against zero or negative time and weight so no negative calories are returned.
        if (durationMinutes <= 0 || weightKg <= 0) return 0
        
        val met = when (exerciseType?.lowercase()) {
            "hiking" -> 7.0        // 일반 하이킹: 7.0
            "trail" -> 8.0         // 트레일 러닝: 8.0
            "running" -> {
                // 러닝 속도별 MET (km/h 기준)
                when {
                    // Boundaries use strict "<", so a speed exactly at a threshold falls into the
                    // next, higher band.
                    avgSpeed < 6.4 -> 6.0    // < 6.4 km/h → 6 METs
                    avgSpeed < 8.0 -> 8.3    // 6.4-8.0 km/h → 8.3 METs
                    avgSpeed < 9.7 -> 9.0    // 8.0-9.7 km/h → 9 METs
                    avgSpeed < 11.3 -> 10.5  // 9.7-11.3 km/h → 10.5 METs
                    avgSpeed < 12.9 -> 11.5  // 11.3-12.9 km/h → 11.5 METs
                    else -> 12.5             // ≥ 12.9 km/h → 12.5 METs
                }
            }
            "cycle" -> {
                // 자전거 속도별 MET (km/h 기준)
                when {
                    avgSpeed < 16.0 -> 6.0   // < 16.0 km/h → 6.0 METs
                    avgSpeed < 19.2 -> 8.0   // 16.0-19.2 km/h → 8.0 METs
                    avgSpeed < 22.4 -> 10.0  // 19.2-22.4 km/h → 10.0 METs
                    avgSpeed < 25.6 -> 12.0  // 22.4-25.6 km/h → 12.0 METs
                    else -> 15.0             // ≥ 25.6 km/h → 15.0 METs
                }
            }
            else -> 6.0
        }
        
        // MET 공식: 칼로리 = MET × 체중(kg) × 시간(시간)
        return (met * weightKg * (durationMinutes / 60.0)).toInt()
    }
    
    /**
     * SPM 계산 (GPS 데이터 기반 추정)
     */
    private fun calculateCadence(totalDuration: Double, distance: Double, speed: Double): Int {
        // Matching here is case-sensitive, unlike calculateCalories which lowercases the type;
        // "Running" gets MET 8.3-style calories but zero cadence.
        if (exerciseType == null) return 0
        
        // 총 시간과 거리가 있을 때만 케이던스 계산
        if (totalDuration <= 0 || distance <= 0) return 0
        
        val spm = when (exerciseType) {
            "running" -> {
                // 러닝 케이던스 계산
                val denominator = 0.414 * speed + 0.62
                // With non-negative speed this denominator is at least 0.62, so the guard only
                // matters for negative speed.
                if (denominator <= 0) return 0
                (speed / denominator) * 60
            }
            
            "trail" -> {
                // 트레일 러닝 케이던스 계산 (일반 러닝보다 조금 낮음)
                val denominator = 0.35 * speed + 0.55
                if (denominator <= 0) return 0
                (speed / denominator) * 60
            }
            
            "hiking" -> {
                // 하이킹 케이던스 계산
                val denominator = 0.30 * speed + 0.50
                if (denominator <= 0) return 0
                (speed / denominator) * 60
            }
            
            "cycle" -> {
                // 자전거 페달링 주기 (속도 비례 추정)
                val speedFactor = 2.5

                // speed arrives in m/s, so 3.6 turns it into km/h; e.g. 20 km/h gives 20 × 2.5 = 50.
                speed * 3.6 * speedFactor
            }
            
            else -> 0.0
        }
        
        return spm.toInt()
    }
    
}
