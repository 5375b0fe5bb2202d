package com.pelrerio.platform.model.dto.challenge.request

/**
 * 챌린지 종료 요청 DTO (운동 종료 요청과 같은 항목)
 */
data class ChallengeEndRequest(
    val exerciseNo: String,
    val totalDuration: Int,
    val totalDistance: Int,
    val highestAltitude: Int,
    val lowestAltitude: Double,
    val totalElevationGain: Int,
    val maxPace: Double,
    val avgPace: Double,
    val maxSpeed: Double,
    val avgSpeed: Double,
    val avgCadence: Int,
    val totalCalories: Int
)
