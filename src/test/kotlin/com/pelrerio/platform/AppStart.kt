package com.pelrerio.platform

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Host, not a test: starts the app as Android does (the manifest's launcher activity, created and
 * resumed), plays the web page's part through the registered AndroidNative object and prints what
 * the app answers. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val page = PageDriver()
        println("launcher: ${page.activity.javaClass.name}, splash completed: ${PelreRioApp.isSplashCompleted.value}")
        // Taken right after setup(), before the splash has been waited out, so this image shows
        // the splash state.
        snapshot(page.activity, "target/app-start-splash.png")
        // The result is ignored: on a timeout the lines below still print, and they show that the
        // splash did not complete.
        page.awaitUntil { PelreRioApp.isSplashCompleted.value }
        println("splash completed: ${PelreRioApp.isSplashCompleted.value}")
        println("web page: ${org.robolectric.Shadows.shadowOf(page.webView).lastLoadedUrl}")
        println("debug button shown: ${PelreRioApp.showDebugFloatingButton.value}")
        listOf(
            "getDeviceInfo" to "{}",
            "getVersionInfo" to "{}",
            "setValue" to """{"key":"greeting","value":"hello"}""",
            "getValue" to """{"key":"greeting"}""",
        ).forEach { (command, params) -> println("$command -> ${page.send(command, params)}") }
        snapshot(page.activity, "target/app-start.png")
    }

    private fun snapshot(activity: Activity, path: String) {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the window must already be laid out;
        // setup() has resumed it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: $path (${root.width}x${root.height})")
    }
}
