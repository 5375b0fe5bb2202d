package com.pelrerio.platform

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.web.PelreRioWebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Host, not a test: starts the app as Android does (the manifest's launcher activity, created and
 * resumed), plays the web page's part through the registered AndroidNative object and prints what
 * the app answers. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun View.find(): PelreRioWebView? = this as? PelreRioWebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }

    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        settle(1000)
        println("launcher: ${launch.component!!.className}, splash completed: ${PelreRioApp.isSplashCompleted.value}")
        snapshot(activity, "target/app-start-splash.png")
        settle(6000)
        println("splash completed: ${PelreRioApp.isSplashCompleted.value}")

        val webView = requireNotNull(activity.window.decorView.find())
        println("web page: ${shadowOf(webView).lastLoadedUrl}")
        val bridge = requireNotNull(shadowOf(webView).getJavascriptInterface("AndroidNative"))
        val execute = bridge.javaClass.getMethod("executeCommand", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
        listOf(
            "getDeviceInfo" to "{}",
            "getVersionInfo" to "{}",
            "setValue" to """{"key":"greeting","value":"hello"}""",
            "getValue" to """{"key":"greeting"}""",
        ).forEach { (command, params) ->
            execute.invoke(bridge, command, params, "onAnswer")
            settle(300)
            println("$command -> ${shadowOf(webView).lastEvaluatedJavascript}")
        }

        snapshot(activity, "target/app-start.png")
    }

    private fun snapshot(activity: Activity, path: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: $path (${root.width}x${root.height})")
    }
}
