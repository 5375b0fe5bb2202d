package com.pelrerio.platform

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import com.pelrerio.platform.web.PelreRioWebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Plays the web page's part: starts the app's launcher activity as Android does (created and
 * resumed) and calls the "AndroidNative" object it registers on its WebView.
 */
class PageDriver {
    val controller: ActivityController<Activity>
    val activity: Activity
    val webView: PelreRioWebView
    private val bridge: Any
    private var calls = 0

    init {
        // Must run before the activity is built, or no LaunchedEffect of the app starts when this
        // is not the first test in the JVM.
        rearmComposeDispatcher()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The manifest's launcher activity; with no launcher activity this is null and
        // requireNotNull fails.
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        controller = Robolectric.buildActivity(launcher, Intent(launch)).setup()
        activity = controller.get()
        // The bridged WebView may appear only some time after resume. The result is ignored; if it
        // never appears, requireNotNull on the next line fails instead.
        awaitUntil(30_000) { bridgedWebView() != null }
        webView = requireNotNull(bridgedWebView())
        bridge = requireNotNull(shadowOf(webView).getJavascriptInterface("AndroidNative"))
    }

    private fun bridgedWebView() =
        activity.window.decorView.find()?.takeIf { shadowOf(it).getJavascriptInterface("AndroidNative") != null }

    /**
     * Depth-first search in child order: the first PelreRioWebView found wins.
     */
    private fun View.find(): PelreRioWebView? = this as? PelreRioWebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }

    /** Runs the main looper (and real time, for work on other threads) for about [millis]. */
    fun settle(millis: Long) = settleMainLooper(millis)

    /** Waits up to [timeoutMs] until [condition] holds, running the main looper meanwhile. */
    fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not Robolectric's clock. The condition is checked
        // before any settling, so a condition that already holds returns at once.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle(50)
        }
        return true
    }

    val lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

    /** Sends a command as the page does; returns the name of the callback the answer goes to. */
    fun call(command: String, params: String = "{}"): String {
        // Callback names are unique per driver (answer1, answer2, ...), so answerTo can tell one
        // command's answer from another's.
        val callback = "answer${++calls}"
        // The bridge is held as Any, so the method is looked up by name and three String
        // parameters. isAccessible lets the call go through even when the class is not public.
        bridge.javaClass.getMethod("executeCommand", String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, command, params, callback)
        return callback
    }

    /** Sends a command and returns what the app passes to the page's callback, or null in time. */
    fun send(command: String, params: String = "{}", timeoutMs: Long = 10_000): String? =
        answerTo(call(command, params), timeoutMs)

    /** The argument the app passes to [callback] (the JavaScript string literal, unquoted). */
    fun answerTo(callback: String, timeoutMs: Long = 10_000): String? {
        // Only the last evaluated script is read. If another script runs after the answer and
        // before the next check, the answer is missed and null comes back.
        if (!awaitUntil(timeoutMs) { lastScript?.startsWith("$callback(") == true }) return null
        val literal = lastScript!!.removePrefix("$callback(").removeSuffix(")")
        // A JSON string literal is unescaped, for example "\"ok\"" gives ok. Objects, numbers and
        // other literals come back as their raw text.
        return if (literal.startsWith("\"")) org.json.JSONTokener(literal).nextValue() as String else literal
    }
}

/** Runs the main looper (and real time, for work on other threads) for about [millis]. */
fun settleMainLooper(millis: Long) {
    val end = System.currentTimeMillis() + millis
    do {
        // idleFor advances Robolectric's clock by 50 ms and runs what falls due; the sleep gives
        // other threads real time. It runs at least once, even for 0 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}

/**
 * Robolectric empties the main looper between tests. A test that ends while Compose's main
 * dispatcher has a dispatch queued there leaves it marked as scheduled, so it never posts again
 * and no LaunchedEffect of a later test starts. Clear those marks and post anew.
 */
private fun rearmComposeDispatcher() {
    // The fields are read by name. getDeclaredField throws if Compose names them otherwise.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        dispatcher.javaClass.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    // The empty dispatch makes the dispatcher post to the main looper again, now that its marks
    // are cleared.
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}
