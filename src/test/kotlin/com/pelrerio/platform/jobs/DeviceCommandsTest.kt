/*
 * Drives the page's command bridge through PageDriver under Robolectric. Each check looks at the
 * JSON or plain-text answer the page gets and at the Android effect the command leaves behind: the
 * clipboard, started activities, the vibrator, system bar state, permission requests or a posted
 * notification. send hands back the answer directly. call is used where the answer or effect comes
 * later: settle or awaitUntil lets the main looper run, and answerTo then reads the result. Each
 * test builds its own PageDriver.
 */
package com.pelrerio.platform.jobs

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.PageDriver
import com.pelrerio.platform.service.FcmMessagingService
import com.pelrerio.platform.ui.components.SystemBarState
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceCommandsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Parses answers that are JSON objects; the !! makes a null answer fail the test at once.
     */
    private fun json(answer: String?) = JSONObject(answer!!)
    /**
     * Some commands answer with a JSON string literal instead of an object. JSONTokener unquotes
     * it, and the cast fails if the answer is not a string.
     */
    private fun text(answer: String?) = JSONTokener(answer).nextValue() as String

    @Test
    fun deviceCommandsAnswerThePage() {
        val page = PageDriver()
        // The clipboard command both answers SUCCESS and puts msg into the system clipboard's
        // first item.
        assertEquals("SUCCESS", json(page.send("clipboard", """{"msg":"hello"}""")).getString("code"))
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // No SMS app: not supported; with one, its composer opens with the text.
        assertEquals("NOT_SUPPORTED", json(page.send("sms", """{"body":"hi"}""")).getString("code"))
        // Once an activity resolves ACTION_SENDTO on smsto:, the same sms command changes from
        // NOT_SUPPORTED to SUCCESS.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "sms.app"; name = "Compose" } }
        )
        assertEquals("SUCCESS", json(page.send("sms", """{"body":"hi","url":"https://x.io"}""")).getString("code"))
        assertEquals("hi https://x.io", shadowOf(page.activity).nextStartedActivity.getStringExtra("sms_body"))

        // share answers with a numeric resultCode rather than a code string, and it opens a
        // chooser instead of one chosen app.
        assertEquals(0, json(page.send("share", """{"text":"look","url":"https://x.io"}""")).getInt("resultCode"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).nextStartedActivity.action)

        // The base64 value keeps its data-URL prefix, and the command accepts it in that form.
        val saved = json(page.send("saveBase64Image", """{"base64":"data:image/png;base64,AAEC","fileName":"a.png"}"""))
        assertEquals("SUCCESS", saved.getString("code"))

        assertEquals("1.3.19", json(page.send("getVersionInfo")).getString("version"))
        // getDeviceInfo answers with a string that holds JSON, so it is unquoted and then parsed
        // again. Its appVersionName matches getVersionInfo's version.
        assertEquals("1.3.19", JSONObject(text(page.send("getDeviceInfo"))).getString("appVersionName"))

        // Without the app's Firebase project no token can be had: the page gets the error shape.
        val push = json(page.send("getPushToken"))
        // On failure the answer is resultCode -1 with pushToken present but empty.
        assertEquals(-1, push.getInt("resultCode"))
        assertEquals("", push.getString("pushToken"))

        // A push, sent as Google Play services sends it, reaches the app's messaging service,
        // which Android then starts: it posts the notification.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        // The sender permission is granted first. The broadcast targets the app's own package and
        // is flagged foreground, as a Play-services push would be.
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("title", "출석").putExtra("body", "오늘도 달려요"))
        // Delivery does not happen at once, so the test waits until a service has been started
        // before it takes that service.
        assertTrue(page.awaitUntil { shadowOf(app).peekNextStartedService() != null })
        val messaging = shadowOf(app).nextStartedService
        assertEquals(FcmMessagingService::class.java.name, messaging.component!!.className)
        // Robolectric does not run a started service by itself. Building it from the captured
        // intent and calling startCommand makes it handle the message.
        Robolectric.buildService(FcmMessagingService::class.java, messaging).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(page.awaitUntil { notifications.size() == 1 })
        assertEquals("출석", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun screenCommandsAnswerThePage() {
        val page = PageDriver()
        // showToast and haptic answer with plain strings, which text() unquotes.
        assertEquals("Toast shown: saved", text(page.send("showToast", """{"message":"saved"}""")))
        assertEquals("Haptic feedback triggered: medium", text(page.send("haptic")))
        // The "medium" haptic is expected to be a 100 ms vibration.
        assertEquals(100L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        // The answer is not checked; the effect shows up in SystemBarState's two flags.
        page.send("setSystemBarStyle", """{"statusBarIconDark":true,"navigationBarIconDark":false}""")
        assertTrue(SystemBarState.isStatusBarIconDark.value)
        assertFalse(SystemBarState.isNavigationBarIconDark.value)

        // These commands are fired with call and given 200 ms to settle before the started
        // activity is inspected.
        page.call("openExternalBrowser", """{"url":"https://example.org/a"}""")
        page.settle(200)
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(page.activity).nextStartedActivity.data)
        page.call("moveToAppStore")
        page.settle(200)
        assertEquals("market://details?id=com.pelrerio.platform", shadowOf(page.activity).nextStartedActivity.dataString)

        // terminateApp stops tracking and closes the app; closeWindow takes the WebView away.
        page.call("terminateApp")
        page.settle(200)
        assertTrue(page.activity.isFinishing)
        page.call("closeWindow")
        page.settle(200)
        // A WebView with no parent shows that closeWindow detached it from its container.
        assertEquals(null, page.webView.parent)
    }

    @Test
    fun permissionStatusAndRequestAnswerThePage() {
        val page = PageDriver()
        // Type 4 is reported under the name location, and it is not granted before any grant is
        // made.
        val status = json(page.send("getPermissionStatus", """{"type":4}"""))
        assertEquals("location", status.getString("permission"))
        assertFalse(status.getBoolean("granted"))

        // requestPermissions answers only after the system result. Its callback is kept and read
        // once onRequestPermissionsResult has been delivered by hand.
        val callback = page.call("requestPermissions", """{"type":2}""")
        page.awaitUntil { shadowOf(page.activity).lastRequestedPermission != null }
        val request = shadowOf(page.activity).lastRequestedPermission
        // The grant is set in Robolectric as well as passed in the result array, so the status
        // query that follows sees the permission too.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", JSONObject(page.answerTo(callback)!!).getString("status"))
        assertTrue(json(page.send("getPermissionStatus", """{"type":4}""")).getBoolean("granted"))

        // Notification was never asked for, so the page may ask; once refused for good, it may not.
        assertTrue(json(page.send("getPermissionStatus", """{"type":1}""")).getBoolean("requestable"))
        page.call("requestPermissions", """{"type":1}""")
        // Waits until the last request's first permission is POST_NOTIFICATIONS, because
        // lastRequestedPermission still holds the earlier location request until then.
        page.awaitUntil { shadowOf(page.activity).lastRequestedPermission.requestedPermissions[0] == Manifest.permission.POST_NOTIFICATIONS }
        val asked = shadowOf(page.activity).lastRequestedPermission
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A single delivered denial is enough to turn requestable to false.
        assertFalse(json(page.send("getPermissionStatus", """{"type":1}""")).getBoolean("requestable"))
    }
}
