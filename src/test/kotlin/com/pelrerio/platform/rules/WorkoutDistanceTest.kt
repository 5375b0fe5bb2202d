/*
 * Checks that ExerciseDataManager leaves an inaccurate fix out of the distance and measures from
 * the last accurate fix instead.
 */
package com.pelrerio.platform.rules

import android.location.Location
import android.location.LocationManager
import com.pelrerio.platform.manager.ExerciseDataManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutDistanceTest {
    private fun fix(latitude: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 127.0
        this.accuracy = accuracy
    }

    @Test
    fun aNoisyFixBetweenTwoGoodOnesAddsNoDistance() {
        ExerciseDataManager.startSession()
        ExerciseDataManager.updateLocation(fix(37.5, 5f))
        ExerciseDataManager.updateLocation(fix(37.51, 80f)) // about 1.1 km off, too inaccurate
        ExerciseDataManager.updateLocation(fix(37.5009, 5f)) // 100 m north of the first
        // About 0.0009° of latitude is 100 m; counting the noisy fix would instead add roughly 1.1
        // km out and 1.0 km back.
        assertEquals(100.0, ExerciseDataManager.metricsFlow.value.totalDistance.toDouble(), 1.0)
        ExerciseDataManager.stopSession()
    }
}
