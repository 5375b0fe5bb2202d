package com.pelrerio.platform.model.dto.exercise.request

/**
 * 운동 종료 요청 DTO
 */
data class ExerciseEndRequest(
    val exerciseNo: String,
    val totalDuration: Int,         // 총 운동시간(초)
    val totalDistance: Int,         // 총 이동거리(m)
    val highestAltitude: Int,       // 최고고도
    val lowestAltitude: Double,     // 최저고도
    val totalElevationGain: Int,    // 누적상승
    val maxPace: Double,
    val avgPace: Double,
    val maxSpeed: Double,
    val avgSpeed: Double,
    val avgCadence: Int,            // 분당걸음
    val totalCalories: Int          // 소모칼로리
)
