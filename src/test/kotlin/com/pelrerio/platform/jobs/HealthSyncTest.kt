/*
 * Checks the background health sync end to end: tokens set through the page, Samsung Health
 * permissions granted, workouts and step points put in the health store, then the sync worker run
 * and its upload read back from the server. Each upload's zip holds health_data.json with the
 * member number and one entry per workout, each with its steps and GPS route. A second run after a
 * newer workout checks that only workouts after the last one the server received are sent.
 */
package com.pelrerio.platform.jobs

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.worker.HealthKitBackgroundSyncWorker
import com.pelrerio.standin.ServerStandIn
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseLocation
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = ServerStandIn(URI(ServerConfig.apiBaseUrl).port)
    private val store = HealthDataService.getStore(app)
    private val seoul = ZoneId.of("Asia/Seoul")
    private val korea = ZoneOffset.ofHours(9)

    @After
    fun stop() = server.close()

    @Test
    fun samsungHealthWorkoutsAfterTheAnchorAreZippedAndPut() {
        // Sets the JVM default zone, so local times in the app line up with the Seoul midnight
        // used below.
        TimeZone.setDefault(TimeZone.getTimeZone(seoul)) // a phone in Korea
        // SynchronousExecutor runs the work on the thread that hands it over; the work still waits
        // for its constraints until sync marks them met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val page = PageDriver()
        val (access, refresh) = server.login("m-3")
        // Tokens go in through the page's setValue command, the same path the page uses.
        page.send("setValue", """{"key":"accessToken","value":"$access"}""")
        page.send("setValue", """{"key":"refreshToken","value":"$refresh"}""")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        val callback = page.call("requestHealthPermission")
        val everything = listOf(DataTypes.EXERCISE, DataTypes.EXERCISE_LOCATION, DataTypes.STEPS, DataTypes.HEART_RATE)
            .map { Permission.of(it, AccessType.READ) }.toSet()
        // The permission request asked for nothing in particular, and all four read permissions
        // are allowed, steps and heart rate among them.
        assertTrue(page.awaitUntil { store.answerPermissionRequest(everything) })
        page.answerTo(callback)

        // Today's workouts so far; steps count only inside a workout, summed over its hours.
        val midnight = LocalDate.now(seoul).atStartOfDay(seoul).toInstant()
        val soFar = Duration.between(midnight, Instant.now())
        // at(0.1) lies a tenth of the way from midnight to now, so every time built here falls
        // today and before now.
        fun at(part: Double) = midnight.plusMillis((soFar.toMillis() * part).toLong())
        store.insert(workout("w1", at(0.1), at(0.3), route = listOf(at(0.12), at(0.2))))
        // Points at 0.15 (500) and 0.25 (700) fall inside w1, 0.1 to 0.3, and sum to 1200; those
        // at 0.05 and 0.35 lie outside every workout and are not counted.
        listOf(0.05 to 90L, 0.15 to 500L, 0.25 to 700L, 0.35 to 60L).forEachIndexed { i, (part, count) ->
            store.insert(HealthDataPoint("s$i", DataTypes.STEPS, at(part), zoneOffset = korea, values = mapOf(DataType.StepsType.COUNT to count)))
        }
        store.insert(workout("w2", at(0.4), at(0.5)))
        val first = sync()
        assertEquals("m-3", first.getString("memberNo"))
        assertEquals(listOf("w1", "w2"), first.uuids())
        val w1 = first.getJSONArray("data").getJSONObject(0)
        assertEquals(1200, w1.getInt("steps"))
        // w1's route has the two locations given at 0.12 and 0.2.
        assertEquals(2, w1.getJSONArray("gpsData").length())

        // The server's anchor is the last workout it received: the next run sends only newer ones.
        store.insert(workout("w3", at(0.7), at(0.9)))
        // w3, at 0.7 to 0.9, comes after w2, the last workout the first run sent, so only it goes
        // out.
        assertEquals(listOf("w3"), sync().uuids())
    }

    /**
     * Lists the uuid of each workout in the upload, in the order of the data array.
     */
    private fun JSONObject.uuids() = getJSONArray("data").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("uuid") } }

    private fun workout(uid: String, start: Instant, end: Instant, route: List<Instant> = emptyList()): HealthDataPoint {
        val session = ExerciseSession(
            "RUNNING", start, end, distance = 3000f, maxSpeed = 4f,
            route = route.mapIndexed { i, t -> ExerciseLocation(t, 37.5f + i * 0.001f, 127f, 20f + i) }
        )
        // One exercise point holds a single running session of 3000 m with the given route, in the
        // fixed Korean offset.
        return HealthDataPoint(uid, DataTypes.EXERCISE, start, end, korea, mapOf(DataType.ExerciseType.SESSIONS to listOf(session)))
    }

    /** Runs the worker as the app starts it and returns the health_data.json the server received. */
    private fun sync(): JSONObject {
        // The count before the run lets the check below require exactly one new upload.
        val uploads = server.uploads.size
        HealthKitBackgroundSyncWorker.runImmediateSync(app)
        val workManager = WorkManager.getInstance(app)
        // single fails when no unfinished work, or more than one, carries the worker's class-name
        // tag.
        val work = workManager.getWorkInfosByTag(HealthKitBackgroundSyncWorker::class.java.name).get().single { !it.state.isFinished }
        // Marking the constraints met lets the test driver start the work on the synchronous
        // executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Polls with plain sleeps for up to 10 s; the main looper is not run here.
        assertTrue(awaitUntil { workManager.getWorkInfoById(work.id).get()!!.state.isFinished })
        // The run must end in SUCCEEDED, not only finish; a failed or cancelled run also counts as
        // finished.
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(work.id).get()!!.state)
        assertEquals(uploads + 1, server.uploads.size)
        return JSONObject(server.uploads.last().also { assertEquals("H", it.type) }.entries.getValue("health_data.json"))
    }

    /**
     * Like PageDriver.awaitUntil, but it only sleeps 50 ms between checks, for up to 10 s, without
     * running the main looper.
     */
    private fun awaitUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
        return true
    }
}
