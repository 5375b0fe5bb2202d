/*
 * Covers the health features the page reaches through the bridge and the step counter that runs
 * without it. One test checks the Samsung Health permission commands before and after that app is
 * installed; another takes the Health Connect steps permission through a denial, the settings
 * screen and a grant, then reads steps per day from inserted records; the third boots the device,
 * starts the step counter service and feeds it counter readings. answerStepsRequest plays the
 * system permission dialog for the second test, and steps builds the step records it inserts.
 */
package com.pelrerio.platform.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakePermissionController
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.R
import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.service.StepCounterForegroundService
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.standin.ShadowHealthConnectClient
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class HealthJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Today, midnight and the day of each record are taken in this zone, so they match the day
     * boundaries the step answers are checked against.
     */
    private val seoul = ZoneId.of("Asia/Seoul")

    /**
     * Fails with a null-pointer exception when the app gave no answer before the send timeout.
     */
    private fun json(answer: String?) = JSONObject(answer!!)

    @Test
    fun samsungHealthPermissionsAreCheckedAndRequestedFromThePage() {
        val page = PageDriver()
        // With the health app not installed, the permission request answers -1 at once.
        assertEquals(-1, json(page.send("requestHealthPermission")).getInt("result"))

        // With Samsung Health installed the page asks for exercise and route access; the user allows.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        // Installed but with nothing granted, the check answers 0; after the grant below it
        // answers 1.
        assertEquals(0, json(page.send("checkHealthPermission")).getInt("result"))
        val callback = page.call("requestHealthPermission", """{"permissions":["exercise","exercise_location"]}""")
        val allowed = setOf(Permission.of(DataTypes.EXERCISE, AccessType.READ), Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ))
        // The answer is retried while the looper runs, until the store reports it answered, that
        // is once the app's request has reached it.
        assertTrue(page.awaitUntil { HealthDataService.getStore(app).answerPermissionRequest(allowed) })
        assertEquals(0, json(page.answerTo(callback)).getInt("result"))

        val status = json(page.send("checkHealthPermission"))
        assertEquals(1, status.getInt("result"))
        // Only exercise and route access were allowed, so steps stay unpermitted.
        assertFalse(status.getBoolean("hasStepsPermission"))
    }

    @Test
    fun healthConnectStepsArePermittedAndReadFromThePage() {
        val page = PageDriver()
        val client = ShadowHealthConnectClient.client
        // Before any permission is held, getStep answers -1.
        assertEquals(-1, json(page.send("getStep")).getInt("result"))
        assertFalse(json(page.send("checkHealthConnectStepsPermission")).getBoolean("hasStepsPermission"))

        // The user denies once: the page can no longer ask and is sent to the settings instead.
        answerStepsRequest(page, granted = false)
        assertEquals(1, PreferenceUtils.getHealthConnectDeniedCount(app))
        // After one denial the type-3 status reports that the request can no longer be made.
        assertFalse(json(page.send("getPermissionStatus", """{"type":3}""")).getBoolean("requestable"))
        // This callback is answered only after the user comes back: the settings activity is
        // started, and the pause and resume below play the return, after which resultCode is 0.
        val settings = page.call("openPermissionSettings", """{"type":3}""")
        page.settle(100)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
        page.controller.pause().resume()
        assertEquals(0, json(page.answerTo(settings)).getInt("resultCode"))

        // Allowed there (or on a later request), the steps of today and of each day are read.
        answerStepsRequest(page, granted = true)
        // A grant resets the denied count from 1 to 0.
        assertEquals(0, PreferenceUtils.getHealthConnectDeniedCount(app))
        val today = LocalDate.now(seoul)
        // soFar is the time since Seoul midnight; today's records start at a quarter and at half
        // of it and each lasts an eighth, ending at 3/8 and 5/8, both before now, so today sums
        // 1200 + 300 = 1500.
        val soFar = Duration.between(today.atStartOfDay(seoul), ZonedDateTime.now(seoul))
        runBlocking {
            client.insertRecords(listOf(
                steps(today.atStartOfDay(seoul).plus(soFar.dividedBy(4)), soFar.dividedBy(8), 1200),
                steps(today.atStartOfDay(seoul).plus(soFar.dividedBy(2)), soFar.dividedBy(8), 300),
                steps(today.minusDays(2).atTime(23, 50).atZone(seoul), Duration.ofMinutes(20), 40)
            ))
        }
        val todaySteps = json(page.send("getStep"))
        assertEquals(0, todaySteps.getInt("result"))
        assertEquals(1500, todaySteps.getInt("steps"))

        // The 40-step record starts at 23:50 two days ago and runs 20 minutes past midnight, yet
        // it counts wholly on its start day and yesterday shows 0; a day with no records is still
        // listed.
        val days = json(page.send("getStepByDays", """{"startDate":"${today.minusDays(2)}","endDate":"$today"}""")).getJSONArray("data")
        assertEquals(listOf("${today.minusDays(2)}" to 40, "${today.minusDays(1)}" to 0, "$today" to 1500),
            (0 until days.length()).map { days.getJSONObject(it).let { d -> d.getString("date") to d.getInt("steps") } })
        // Without an endDate the range command answers -1.
        assertEquals(-1, json(page.send("getStepByDays", """{"startDate":"$today"}""")).getInt("result"))
    }

    /** The user answers the system's permission dialog that the page's request opens. */
    private fun answerStepsRequest(page: PageDriver, granted: Boolean) {
        // The callback name is kept so the grant or denial can be read once the dialog result is
        // delivered.
        val callback = page.call("requestHealthConnectStepsPermission")
        lateinit var dialog: Intent
        assertTrue(page.awaitUntil {
            // The intent is captured inside the condition because each read consumes it; waiting
            // for the platform's permission-request action skips any other activity started for a
            // result.
            shadowOf(page.activity).nextStartedActivityForResult?.intent?.also { dialog = it }?.action == PackageManager.ACTION_REQUEST_PERMISSIONS
        })
        // On a grant the steps permissions are also set in the Health Connect client's permission
        // controller, so a check the app makes against the client afterwards sees them.
        if (granted) {
            (ShadowHealthConnectClient.client.permissionController as FakePermissionController)
                .grantPermissions(HealthConnectManager.STEPS_PERMISSIONS)
        }
        // The result repeats the requested names and gives every one the same grant or denial, as
        // the platform's permission result does.
        val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(page.activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        assertEquals(if (granted) "granted" else "denied", json(page.answerTo(callback)).getString("status"))
    }

    /**
     * Both ends use the start's offset; Seoul keeps one fixed offset, so this also holds for the
     * record that crosses midnight.
     */
    private fun steps(start: ZonedDateTime, length: Duration, count: Long) =
        StepsRecord(start.toInstant(), start.offset, start.plus(length).toInstant(), start.offset, count, Metadata.manualEntry())

    @Test
    fun stepCounterServiceRestartsAfterBootAndCountsTodaysSteps() {
        // Set up before the boot broadcast, so any WorkManager use by the app in this test goes to
        // a test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sensors = app.getSystemService(SensorManager::class.java)
        // Adds a step counter sensor for the service to find and listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast is delivered on the main looper; idling it runs the receiver, which
        // starts the service.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(StepCounterForegroundService::class.java.name, started.component!!.className)

        // Robolectric records a started service without running it, so the service is built from
        // the same intent and taken through create and startCommand here.
        val service = Robolectric.buildService(StepCounterForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(R.drawable.ic_notification_pelrerio, shadowOf(service).lastForegroundNotification.smallIcon.resId)

        // The first reading of the day is the base; steps after it are today's.
        val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Each event carries one value, the counter's running total since the device booted.
        fun walk(total: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).build())
        walk(52_000f)
        walk(52_340f)
        val helper = StepDataDBHelper.getInstance(app)
        // 52 000 is today's base, so 52 340 − 52 000 = 340.
        assertEquals(340, helper.getStepsByDate(helper.getTodayDate()))
        // Notification 1001 is the service's own; its text shows the count followed by the unit.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("340 걸음", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A reboot restarts the counter near zero: today's steps go on from the saved count.
        walk(20f)
        walk(30f)
        assertEquals(350, helper.getStepsByDate(helper.getTodayDate()))
    }
}
