/*
 * Checks that a second MainActivity, started by a launcher tap during a tracked workout and closed
 * at once, leaves the tracking on. Tracking is started through ExerciseManager directly, the
 * duplicate activity is marked as not the task root, created and destroyed, and the shared active
 * flag must still be true; the test then stops the tracking it started.
 */
package com.pelrerio.platform.jobs

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherReentryTest {
    @Test
    fun aLauncherTapDuringAWorkoutLeavesTheTrackingOn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ExerciseManager.getInstance().startLocationTrackingV2(exerciseNo = "E1", exerciseCategory = "exercise")
        // A launcher tap over the running task starts a second MainActivity, which closes at once.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val duplicate = Robolectric.buildActivity(MainActivity::class.java, launch)
        // Not being the task root is what marks this launcher start as one over an existing task.
        shadowOf(duplicate.get()).setIsTaskRoot(false)
        duplicate.create().destroy()
        // The flag is read after destroy, so tearing down the duplicate must not have ended the
        // workout.
        assertTrue(ExerciseDataManager.isExerciseActive.value)
        // Stops the tracking this test started, so it does not stay on after the test.
        ExerciseManager.getInstance().stopLocationTracking()
    }
}
