/*
 * Handles UI requests from the web page: a custom toast, a one-shot vibration and the dark or
 * light style of the system bar icons. Toast and haptic need an Activity and hop to its UI thread,
 * returning a status string at once, while the system bar handler updates SystemBarState and
 * answers through the callback. The system bar handler is registered by its own method, so callers
 * must invoke registerSystemBarHandler besides registerHandlers to expose it.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.WebView
import com.pelrerio.platform.ui.components.SystemBarState
import com.pelrerio.platform.utils.ToastUtils
import com.pelrerio.platform.web.WebAppInterfaceManager
import org.json.JSONObject
import timber.log.Timber

/**
 * UI 관련 커맨드 핸들러
 */
object UICommands {

    const val SHOW_TOAST = "showToast"
    const val HAPTIC = "haptic"
    const val SET_SYSTEM_BAR_STYLE = "setSystemBarStyle"

    fun registerHandlers(webView: WebView) {
        // showToast 표시
        WebAppInterfaceManager.registerHandler(webView, SHOW_TOAST) { params, callback ->
            Timber.tag("[WebBridge]").d("showToast $params")
            val message = params["message"] as? String ?: "No message"
            // Position is compared case-insensitively; only "top" puts the toast at the top,
            // anything else or none uses the default position.
            val position = (params["position"] as? String)?.lowercase()
            val isTop = position == "top"

            // Without an Activity the handler returns an error string and shows nothing.
            val activity = webView.context as? Activity
                ?: return@registerHandler "Context is not Activity"

            // The status string is returned without waiting for this UI-thread work to run.
            activity.runOnUiThread {
                ToastUtils.showCustomToast(
                    activity = activity,
                    message = message,
                    top = isTop
                )
            }
            "Toast shown: $message"
        }

        WebAppInterfaceManager.registerHandler(webView, HAPTIC) { params, callback ->
            Timber.tag("[WebBridge]").d("haptic $params")
            val intensity = params["intensity"] as? String ?: "medium"

            val activity = webView.context as? Activity
                ?: return@registerHandler "Context is not Activity"

            activity.runOnUiThread {
                val vibrator = activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as Vibrator

                // Intensity matches light or heavy case-insensitively; any other value, including
                // the default, gets the 100 ms medium pulse, while light lasts 50 ms and heavy 200
                // ms.
                val effect = when (intensity.lowercase()) {
                    "light" -> VibrationEffect.createOneShot(50, 85)  // amplitude를 255의 1/3 수준으로
                    "heavy" -> VibrationEffect.createOneShot(200, 255) // amplitude 최대값 255
                    else -> VibrationEffect.createOneShot(100, 170)    // amplitude를 255의 2/3 수준으로
                }

                // Devices without a vibrator skip the call, yet the handler still reports the
                // feedback as triggered.
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(effect)
                }
            }

            "Haptic feedback triggered: $intensity"
        }
    }

    // 시스템 바 스타일
    fun registerSystemBarHandler(webView: WebView) {
        WebAppInterfaceManager.registerHandler(webView, SET_SYSTEM_BAR_STYLE) { params, callback ->
            Timber.tag("[WebBridge]").d("Web 요청 : setSystemBarStyle $params")
            // containsKey tells an absent key, left unchanged, from a present one; a present value
            // that is not a Boolean, such as "true" as text, sets false.
            val hasStatus = params.containsKey("statusBarIconDark")
            val hasNav    = params.containsKey("navigationBarIconDark")
            if (hasStatus) {
                SystemBarState.setStatusBarIconDark((params["statusBarIconDark"] as? Boolean) ?: false)
            }
            if (hasNav) {
                SystemBarState.setNavigationBarIconDark((params["navigationBarIconDark"] as? Boolean) ?: false)
            }
            Timber.tag("[WebBridge]").d(
                "setSystemBarStyle applied: statusBarIconDark=${if (hasStatus) params["statusBarIconDark"] else "unchanged"}, " +
                "navigationBarIconDark=${if (hasNav) params["navigationBarIconDark"] else "unchanged"}"
            )
            // resultCode 0 is sent whenever the handler reaches here, whatever was or was not
            // changed.
            val resultJson = JSONObject().apply {
                put("resultCode", 0)
                put("message", "System bar style applied")
            }
            val escapedJson = JSONObject.quote(resultJson.toString())
            webView.post {
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
            null
        }
    }
}
