// Stand-in for the Samsung Health data SDK (not served by any registry here): an exercise
// session and the points of its route.
package com.samsung.android.sdk.health.data.data.entries

import java.time.Duration
import java.time.Instant

data class ExerciseLocation(
    val timestamp: Instant?,
    val latitude: Float,
    val longitude: Float,
    val altitude: Float? = null,
    val accuracy: Float? = null
)

data class ExerciseSession(
    val exerciseType: String?,
    val startTime: Instant,
    val endTime: Instant,
    val duration: Duration = Duration.between(startTime, endTime),
    val distance: Float? = null,
    val calories: Float = 0f,
    val meanCadence: Float? = null,
    val meanPower: Float? = null,
    val meanSpeed: Float? = null,
    val maxSpeed: Float? = null,
    val maxRpm: Float? = null,
    val meanHeartRate: Float? = null,
    val maxHeartRate: Float? = null,
    val altitudeGain: Float? = null,
    val route: List<ExerciseLocation>? = null
)
