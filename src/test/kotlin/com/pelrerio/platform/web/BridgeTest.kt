package com.pelrerio.platform.web

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.pelrerio.platform.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun View.find(): PelreRioWebView? = this as? PelreRioWebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }

    @Test
    fun setValueIsAnsweredAndGetValueReadsItBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = requireNotNull(activity.window.decorView.find())
        val bridge = requireNotNull(shadowOf(webView).getJavascriptInterface("AndroidNative"))
        val execute = bridge.javaClass.getMethod("executeCommand", String::class.java, String::class.java, String::class.java)

        execute.invoke(bridge, "setValue", """{"key":"nickname","value":"runner"}""", "onSet")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""onSet("\"Stored key\\u003dnickname\"")""", shadowOf(webView).lastEvaluatedJavascript)

        execute.invoke(bridge, "getValue", """{"key":"nickname"}""", "onGet")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""onGet("{\"key\":\"nickname\",\"value\":\"runner\"}")""", shadowOf(webView).lastEvaluatedJavascript)
    }
}
