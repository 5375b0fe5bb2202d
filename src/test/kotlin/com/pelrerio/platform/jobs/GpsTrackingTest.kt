/*
 * Runs a whole tracked workout from the page's commands and checks what reaches the server. Tokens
 * from the server's login are saved so the app knows member m-3, an exercise is started through
 * the repository, and start, pause, resume and stop are sent as bridge commands whose status
 * answers are checked. Location fixes are fed in between; stopping leads to one upload whose zip
 * holds the fixes as JSON, after which the local store is empty and a sync command answers with
 * result 0.
 */
package com.pelrerio.platform.jobs

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.repository.ExerciseRepository
import com.pelrerio.standin.ServerStandIn
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTrackingTest {
    /**
     * The server listens on the port of the app's API base URL, so the app's requests reach it;
     * closing it after each test frees the port for the next.
     */
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)

    @After
    fun stop() = server.close()

    @Test
    fun trackingFromThePageStoresFixesAndUploadsTheZip() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both permissions are granted before the activity starts, so tracking and its
        // notification need no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val page = PageDriver()
        val (access, refresh) = server.login("m-3")
        JwtTokenManager.saveTokens(app, access, refresh)
        // Runs the looper until the app reports member m-3, since the uploaded JSON below must
        // carry that number.
        page.awaitUntil { MemberManager.memberNo == "m-3" }
        val exerciseNo = runBlocking { ExerciseRepository.startExercise() }.result!!.exerciseNo

        val started = JSONObject(page.send("startLocationTrackingV2", """{"exerciseNo":"$exerciseNo","exerciseType":"exercise","interval":1}""")!!)
        assertEquals("tracking", started.getString("status"))
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Six fixes about 11 m apart (0.0001° of latitude each) with 250 ms of looper time after
        // each; the check asks for at least three stored rows, not six.
        repeat(6) { i -> locations.simulateLocation(fix(37.5 + i * 0.0001, 127.0)); page.settle(250) }
        assertTrue(page.awaitUntil { LocationDataDBHelper.getInstance(app).getLocationData(exerciseNo).size >= 3 })

        assertEquals("paused", JSONObject(page.send("pauseLocationTracking")!!).getString("status"))
        assertEquals("tracking", JSONObject(page.send("resumeLocationTracking", """{"missionTime":600}""")!!).getString("status"))
        assertEquals("stopped", JSONObject(page.send("stopLocationTracking")!!).getString("status"))

        // Stopping uploads the stored fixes: presigned URL, then the zip PUT to it.
        assertTrue(page.awaitUntil { server.uploads.isNotEmpty() })
        // single() fails if stopping produced more than one upload.
        val upload = server.uploads.single()
        assertEquals("P", upload.type)
        val json = JSONObject(upload.entries.getValue("$exerciseNo.json"))
        assertEquals("m-3", json.getString("memberNo"))
        assertTrue(json.getJSONArray("list").length() >= 3)
        // After the upload the exercise's rows are removed, so no exercise numbers are left in the
        // local database.
        assertTrue(page.awaitUntil { LocationDataDBHelper.getInstance(app).getAllExerciseNumbers().isEmpty() })

        // syncLocationTracking answers once there is nothing left to upload.
        assertEquals(0, JSONObject(page.send("syncLocationTracking")!!).getInt("result"))
    }

    /**
     * Builds a GPS fix with 5 m accuracy and 3 m/s speed, with both its wall-clock and
     * elapsed-realtime stamps set to now.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        speed = 3f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
}
