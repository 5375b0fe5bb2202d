/*
 * Checks auto-pause of location tracking with simulated GPS fixes. fix feeds one Location to the
 * shadow LocationManager and then lets about 1.1 s pass, so a count of fixes stands for seconds.
 * Slow fixes with good accuracy pause tracking after about 3 s, and fast fixes resume it after
 * about 2 s. ExerciseDataManager.isExercisePaused is read after each step.
 */
package com.pelrerio.platform.rules

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPauseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locations by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }

    /** A fix at walking-stop or running speed, then about [waitMillis] of time passing. */
    private fun fix(speed: Float, accuracy: Float = 5f, waitMillis: Long = 1100) {
        // time and elapsedRealtimeNanos are stamped at sending, so successive fixes carry
        // advancing times.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5; longitude = 127.0; this.accuracy = accuracy; this.speed = speed
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val end = System.currentTimeMillis() + waitMillis
        // Each turn advances the main looper's clock by 100 ms and sleeps 100 ms of real time, so
        // both move together until waitMillis has passed.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @Test
    fun slowForThreeSecondsPausesAndFastForTwoResumes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ExerciseManager.getInstance().startLocationTrackingV2(exerciseNo = "E1", exerciseCategory = "exercise")
        // A first fix at 3 m/s puts tracking into motion before the slow fixes arrive.
        fix(3f)

        // Fixes with poor accuracy don't count, and under 3 s of slow fixes nothing happens.
        repeat(4) { fix(0.1f, accuracy = 80f) }
        // Two slow fixes span about 2.2 s, short of 3 s.
        fix(0.1f); fix(0.1f)
        assertFalse(ExerciseDataManager.isExercisePaused.value)
        fix(0.1f); fix(0.1f)
        // Four slow fixes span about 4.4 s, enough to pause.
        assertTrue(ExerciseDataManager.isExercisePaused.value)

        // Resuming needs 2 s above the threshold; a slow fix in between starts the wait again.
        fix(2f); fix(0.1f); fix(2f)
        assertTrue(ExerciseDataManager.isExercisePaused.value)
        // Three fast fixes in a row after the slow one are enough to resume.
        fix(2f); fix(2f)
        assertFalse(ExerciseDataManager.isExercisePaused.value)
        ExerciseManager.getInstance().stopLocationTracking()
    }
}
