/*
 * Registers the web bridge commands for a WebView through WebAppInterfaceManager, each under one
 * of the command-name constants below. registerHandlers adds the terminate, close, store, browser
 * and permission-settings commands, while registerNavigationHandler adds goNativeNavigation on its
 * own, so a caller can register either set or both. Each handler receives the Gson-parsed params
 * map and the optional JavaScript callback name. A returned string is sent back to that callback
 * by the manager, whereas a null return means the handler either replies itself via
 * evaluateJavascript or sends nothing. Work that touches activities is moved onto the UI thread,
 * because bridge calls do not arrive on it.
 */
package com.pelrerio.platform.web.interface_

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import androidx.core.net.toUri
import com.google.gson.Gson
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.activity.NativeActivity
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.ui.components.SystemBarState
import com.pelrerio.platform.web.WebAppInterfaceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

object AppCommands {
    /**
     * Command names the page passes as the first argument to AndroidNative.executeCommand; each
     * must match a registered handler name exactly.
     */
    const val MOVE_TO_APP_STORE = "moveToAppStore"
    const val OPEN_EXTERNAL_BROWSER = "openExternalBrowser"
    const val CLOSE_WINDOW = "closeWindow"
    const val TERMINATE_APP = "terminateApp"
    const val OPEN_PERMISSION_SETTINGS = "openPermissionSettings"
    const val GO_NATIVE_NAVIGATION = "goNativeNavigation"

    /**
     * Used only by goNativeNavigation to turn the nested params value back into JSON text.
     */
    private val gson = Gson()

    /**
     * 웹뷰에 일반 명령(종료, 닫기 등)과 관련된 핸들러들을 등록합니다.
     */
    fun registerHandlers(webView: WebView) {
        // 1. 앱 완전 종료 (terminateApp)
        WebAppInterfaceManager.registerHandler(webView, TERMINATE_APP) { params, _ ->
            Timber.tag("[WebBridge]").d("terminateApp $params")
            // Only a MainActivity host can be terminated; for any other context nothing happens,
            // yet the handler still returns its message.
            val activity = (webView.context as? MainActivity)
            // Posted to the UI thread because the bridge invokes handlers off it; location
            // tracking is stopped first, then finishAffinity closes this activity and those below
            // it with the same affinity.
            activity?.runOnUiThread {
                val mainActivity = webView.context as? MainActivity
                // 위치 추적 멈추기
                ExerciseManager.getInstance().stopLocationTracking()
                Timber.tag("[WebBridge]").d("Location tracking stopped before app termination")
                mainActivity?.finishAffinity()
            }
            // Returned right after posting, so the callback, if any, receives this string whether
            // or not the posted termination has run yet.
            return@registerHandler "App Terminated"
        }

        // 2. 웹뷰 창 닫기 (closeWindow)
        WebAppInterfaceManager.registerHandler(webView, CLOSE_WINDOW) { params, _ ->
            Timber.tag("[WebBridge]").d("closeWindow $params")
            val activity = (webView.context as? MainActivity)
            // Delegates removal of this WebView to its MainActivity host, called directly on the
            // bridge thread rather than posted.
            activity?.removeNewWebView(webView)
            return@registerHandler "Window Closed"
        }

        // 3. 앱 스토어로 이동 (moveToAppStore)
        WebAppInterfaceManager.registerHandler(webView, MOVE_TO_APP_STORE) { params, _ ->
            Timber.tag("[WebBridge]").d("moveToAppStore $params")
            (webView.context as? Activity)?.apply {
                runOnUiThread {
                    try {
                        // A market URI for this app's own package; with no store app installed the
                        // launch fails and is only logged.
                        startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()))
                    } catch (_: ActivityNotFoundException) {
                        Timber.tag("[WebBridge]").d("moveToAppStore: No app found to handle store link")
                    }
                }
            }
            // No reply is sent to the callback for this command, even on failure.
            return@registerHandler null
        }

        // 4. 외부 브라우저 열기 (openExternalBrowser)
        WebAppInterfaceManager.registerHandler(webView, OPEN_EXTERNAL_BROWSER) { params, _ ->
            Timber.tag("[WebBridge]").d("openExternalBrowser $params")
            val context = webView.context
            // Only a string url is accepted; a missing, non-string or blank value returns an error
            // message to the callback instead of launching.
            val url = params["url"] as? String
            if (url.isNullOrBlank()) {
                Timber.tag("[WebBridge]").d("openExternalBrowser: Missing or empty URL parameter")
                return@registerHandler "Missing or empty URL parameter"
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector leaves only action, category and data, so the
                // system resolves the target from the URL as a browsable link rather than an
                // explicit component.
                intent.component = null
                intent.selector = null
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (context as? Activity)?.runOnUiThread {
                    // This launch runs later on the UI thread, so its ActivityNotFoundException is
                    // caught here, not by the outer catch, which then only sees errors from
                    // building the intent.
                    try {
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        Timber.tag("[WebBridge]").d("openExternalBrowser: No app found to handle URL: $url")
                    }
                }
                // Logged as soon as the launch is queued, before it has run; the null return means
                // the page gets no reply on this path.
                Timber.tag("[WebBridge]").d("openExternalBrowser: Successfully opened URL: $url")
                return@registerHandler null
            } catch (_: ActivityNotFoundException) {
                Timber.tag("[WebBridge]").d("openExternalBrowser: No app found to handle URL: $url")
                return@registerHandler "No app found to handle URL"
            } catch (e: Exception) {
                Timber.tag("[WebBridge]").d("openExternalBrowser: Error opening URL: ${e.message}")
                return@registerHandler "Error opening URL: ${e.message}"
            }
        }

        // 5. 권한 설정 열기 (openPermissionSettings)
        WebAppInterfaceManager.registerHandler(webView, OPEN_PERMISSION_SETTINGS) { params, callbackFunction ->
            //type: 1(notification), 2(app setting), 3(health connect app)
            Timber.tag("[WebBridge]").d("openPermissionSettings $params")
            // Gson parses JSON numbers in a Map<String, Any?> as Double, hence the cast:
            // {"type":3} gives 3.0 then 3, while a missing value or a string such as "3" gives 0.
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context

            // Health Connect is handled apart from the intent below and returns early; any reply
            // comes later from the resume callback.
            if (type == 3) {
                // Health Connect 설정 화면 오픈
                HealthConnectManager.openHealthConnectSettings(context)
                // 설정 화면에서 돌아오면 콜백 호출
                if (callbackFunction != null) {
                    val activity = context as? MainActivity
                    // This block, registered with the MainActivity host, replies with resultCode
                    // 0; without a callback name or a MainActivity host no reply is ever sent.
                    activity?.registerOnResumeCallback {
                        val result = JSONObject()
                        result.put("resultCode", 0)
                        result.put("message", "returned from health connect settings")
                        // quote wraps the JSON text as a JavaScript string literal, so the page's
                        // callback receives a string it must parse, not an object.
                        val resultStr = JSONObject.quote(result.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultStr)", null)
                        }
                    }
                }
                return@registerHandler null
            }

            val intent = when (type) {
                1 -> {
                    // On API 33 and above this opens the app's notification settings; older
                    // versions fall back to the app details screen used by type 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        }
                    } else {
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                    }
                }
                2 -> {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }
                else -> {
                    // Any other type, including 0 from a missing value, opens the same app details
                    // screen as type 2.
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }
            }

            try {
                // NEW_TASK lets startActivity work even when the WebView context is not an
                // Activity; failures are only printed, and the page gets no reply.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return@registerHandler null
        }
    }

    /**
     * 네이티브 화면 열기(goNativeNavigation) 전용 핸들러를 등록합니다.
     */
    fun registerNavigationHandler(webView: WebView) {
        // 6. 네이티브 페이지 열기 (goNativeNavigation)
        WebAppInterfaceManager.registerHandler(webView, GO_NATIVE_NAVIGATION) { params, callbackFunction ->
            Timber.tag("[WebBridge]").d("Web 요청 : goNativeNavigation $params")
            // A missing routeName becomes an empty string and is still passed to NativeActivity.
            val routeName = params["routeName"] as? String ?: ""
            // The nested value is reserialized by Gson and reparsed as a JSONObject to get the
            // text extra, so {"id":5} becomes {"id":5.0}; a non-object value such as a list makes
            // the JSONObject constructor throw before any launch.
            val navParams = params["params"]?.let {
                JSONObject(gson.toJson(it)).toString()
            }
            val context = webView.context
            
            Timber.tag("[WebBridge]").d("goNativeNavigation route=$routeName, params=$navParams")
            // Non-Activity hosts are skipped: nothing is launched and no reply is sent.
            if (context is Activity) {

                // A new main-thread scope lets the launch suspend until the splash has finished
                // without blocking the bridge thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // 스플래시 로딩이 완전히 끝날 때까지 대기
                    if (!PelreRioApp.isSplashCompleted.value) {
                        Timber.tag("[WebBridge]").d("goNativeNavigation: 스플래시 완료 대기 중...")
                        // Suspends until the flow emits true; when it is already true the wait is
                        // skipped.
                        PelreRioApp.isSplashCompleted.first { it } // true가 될 때까지 대기
                    }

                    try {
                        // 스플래시 완료 후 실행됨
                        val intent = Intent(context, NativeActivity::class.java).apply {
                            putExtra("route", routeName)
                            navParams?.let { putExtra("params", it) }
                        }
                        context.startActivity(intent)

                        // 기본 전환 애니메이션 제거
                        (context as? Activity)?.overridePendingTransition(0, 0)

                        // 결과 콜백
                        val result = JSONObject()
                        // resultCode 0 signals success and -1 failure, the same shape as the
                        // Health Connect reply.
                        result.put("resultCode", 0)
                        result.put("message", "Native page opened: $routeName")
                        val resultStr = JSONObject.quote(result.toString())

                        // 상태 백업
                        SystemBarState.backupIsNavigationBarIconDark.value = SystemBarState.isNavigationBarIconDark.value
                        SystemBarState.backupIsStatusBarIconDark.value = SystemBarState.isStatusBarIconDark.value

                        // Posted to the WebView so evaluateJavascript runs on its thread.
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultStr)", null)
                        }
                    } catch (e: Exception) {
                        // Any exception from building or starting the activity is reported to the
                        // page with resultCode -1 and the exception message.
                        Timber.tag("[WebBridge]").d("Error opening NativeActivity: ${e.message}")
                        val result = JSONObject()
                        result.put("resultCode", -1)
                        result.put("message", "Failed to open native page: ${e.message}")
                        val resultStr = JSONObject.quote(result.toString())
                        webView.post {
                            webView.evaluateJavascript("$callbackFunction($resultStr)", null)
                        }
                    }
                }
            }

            // Returns at once, before the coroutine runs, so the bridge sends nothing itself;
            // every reply comes from the coroutine.
            return@registerHandler null
        }
    }
}
