/*
 * Checks that CurrentLocationHelper, once warmed up with fine location granted, answers every
 * caller queued before the next GPS fix with that same fix, in the order they asked.
 */
package com.pelrerio.platform.rules

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.manager.CurrentLocationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentLocationTest {
    @Test
    fun twoCallersWaitingOnTheWarmGpsBothGetTheNextFix() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CurrentLocationHelper.warmup(app)
        val answers = mutableListOf<String>()
        CurrentLocationHelper.getCurrentLocation(app) { location, _ -> answers += "first ${location?.latitude}" }
        CurrentLocationHelper.getCurrentLocation(app) { location, _ -> answers += "second ${location?.latitude}" }
        // This one fix is the only location reported, so both pending callers must be served from
        // it.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5
            longitude = 127.0
            time = System.currentTimeMillis()
        })
        // The callbacks run on the main looper, so it is idled before the check. The list order
        // also asserts that the first caller is answered first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("first 37.5", "second 37.5"), answers)
    }
}
