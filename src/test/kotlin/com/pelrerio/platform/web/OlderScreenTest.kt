/*
 * Starts MainActivity directly and drives its WebView's AndroidNative bridge with executeCommand.
 * Each answer is read from the last JavaScript evaluated on the WebView, a call of the callback
 * name that was passed in. A single test works through, in order: the optional update prompt,
 * WorkManager status, hourly sums of Samsung Health steps, notification permission status, the
 * error page's base URL, location tracking handed to ExerciseManager, and the date picker.
 */
package com.pelrerio.platform.web

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.dortalor.basic2.lib.WebAppInterface
import com.dortalor.basic2.webview.WebViewModule
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.settleMainLooper
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The older screen (root MainActivity), started by Android, answers the commands only its bridge offers. */
@RunWith(RobolectricTestRunner::class)
class OlderScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Depth-first search of the view tree for the first WebViewModule; null if there is none.
     */
    private fun View.find(): WebViewModule? = this as? WebViewModule
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }

    @Test
    fun itsBridgeAnswersUpdatesWorkStatusHealthRecordsAndDates() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Lets queued main-thread work run before the WebView is looked up.
        settleMainLooper(500)
        val webView = requireNotNull(activity.window.decorView.find())
        // Takes the object registered under the name AndroidNative; the cast fails if it is not a
        // WebAppInterface.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidNative") as WebAppInterface

        // No callback name is given, so only the Compose prompt is checked.
        bridge.executeCommand("showOptionalUpdate", "{}", null)
        settleMainLooper(300)
        assertTrue(compose.onAllNodesWithText("새 버전이 출시되었습니다", substring = true).fetchSemanticsNodes().isNotEmpty())

        bridge.executeCommand("checkWorkManagerStatus", "{}", "onStatus")
        settleMainLooper(300)
        // The answer arrives as a call of the given callback, so the script starts with onStatus(.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.startsWith("onStatus("))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("WorkManager"))

        // Health records come through HealthMainViewModel: Samsung Health's steps, summed by hour.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.sec.android.app.shealth" })
        val store = HealthDataService.getStore(activity)
        // 09:10 and 09:40 fall in the same hour and add up to 300 + 200 = 500. 11:05 stands alone
        // at 50, so two hourly records are expected.
        listOf("09:10" to 300L, "09:40" to 200L, "11:05" to 50L).forEachIndexed { i, (time, count) ->
            val at = LocalDateTime.parse("2024-03-05T$time").atZone(ZoneId.systemDefault()).toInstant()
            store.insert(HealthDataPoint("s$i", DataTypes.STEPS, at, values = mapOf(DataType.StepsType.COUNT to count)))
        }
        // The range covers all of 5 March, with endDate set to the following day.
        bridge.executeCommand("getHealthRecords", """{"type":"step","startDate":"2024-03-05","endDate":"2024-03-06"}""", "onRecords")
        settleMainLooper(500)
        val records = shadowOf(webView).lastEvaluatedJavascript!!
        // The records JSON sits inside the call as a quoted string, hence the escaped quotes
        // matched here.
        assertTrue(records.startsWith("onRecords(") && records.contains("""\"count\":2"""))
        assertTrue(records.contains("""\"value\":500,""") && records.contains("""\"value\":50,"""))

        // Notification was never asked for, so the page may ask for it.
        bridge.executeCommand("getPermissionStatus", """{"type":1}""", "onPermission")
        settleMainLooper(300)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("""\"requestable\":true"""))

        // A network error shows the error page, whose retry goes back to the page the screen loads.
        val home = shadowOf(webView).lastLoadedUrl
        // onPageFinished is called by hand with the error page's URL, and the client answers by
        // setting BASE_URL to the URL loaded before.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/error.html")
        assertEquals("BASE_URL = '$home';", shadowOf(webView).lastEvaluatedJavascript)

        // Its location tracking hands on to the current ExerciseManager.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        bridge.executeCommand("startLocationTracking", """{"exerciseNo":"77","exerciseType":"exercise"}""", "onTracking")
        settleMainLooper(500)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("tracking"))
        // The start requested through the older bridge shows in the shared ExerciseManager
        // instance and in ExerciseDataManager's active flag.
        assertTrue(ExerciseManager.getInstance().exerciseNo == "77" && ExerciseDataManager.isExerciseActive.value)
        bridge.executeCommand("stopLocationTracking", "{}", "onStopped")
        settleMainLooper(500)
        // Stopping through the same bridge clears the active flag.
        assertTrue(!ExerciseDataManager.isExerciseActive.value)

        // The date picker opens on the given date and reports the one confirmed.
        bridge.executeCommand("showDatePicker", """{"initialDate":"2024-12-25"}""", "onDate")
        settleMainLooper(300)
        val dialog = requireNotNull(ShadowDialog.getLatestDialog())
        // Depth-first search for a Button whose text is exactly 확인.
        fun View.button(text: String): Button? = (this as? Button)?.takeIf { it.text == text } ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).button(text) }
        }
        requireNotNull(dialog.window!!.decorView.button("확인")).performClick()
        settleMainLooper(300)
        // The confirmed date reaches the page through the last evaluated script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("2024-12-25"))
    }
}
