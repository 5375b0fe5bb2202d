/*
 * Registers three JavaScript bridge handlers on a WebView, which report or request Android
 * permissions for the page. Each handler gets a params map and a callback id and builds a
 * JSONObject. It quotes that object as a JavaScript string literal and posts
 * evaluateJavascript("callbackId(...)") to the WebView, so the page's function runs on the UI
 * thread. Every handler returns null. Answers reach the page only through that callback: at once,
 * later when a coroutine finishes, or, for requests, after the callback id is handed to
 * MainActivity. Status checks read preference flags, rationale state and HealthConnectManager, and
 * requests need the WebView's context to be MainActivity.
 */
package com.pelrerio.platform.web.interface_

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.activity.MainActivity
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.web.WebAppInterfaceManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

/**
 * 권한 관련 JavaScript 명령어 처리
 */
object PermissionCommands {
    
    // 명령어 정의
    const val GET_PERMISSION_STATUS = "getPermissionStatus"
    const val REQUEST_PERMISSIONS = "requestPermissions"
    const val REQUEST_LOCATION_PERMISSION = "requestLocationPermission"
    
    /**
     * 권한 관련 핸들러들을 WebView에 등록
     */
    fun registerHandlers(webView: WebView) {
        // 권한 상태 확인
        WebAppInterfaceManager.registerHandler(webView, GET_PERMISSION_STATUS) { params, callbackId ->
            Timber.tag("[WebBridge]").d("Web 요청 : getPermissionStatus $params")

            // Only a Double value is read, so 2.0 becomes 2 and selects camera. An Int, a String
            // or a missing key gives 0 and falls into the unknown branch.
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context
            val result = JSONObject()

            // Codes are 1 notification, 2 camera, 3 Health Connect and 4 location. Every other
            // value reports permission "unknown" with both flags false.
            when (type) {
                1 -> {
                    // Notification 권한
                    val granted: Boolean
                    val requestable: Boolean
                    // From Android 13 notifications are a runtime permission. On older versions
                    // only the app-level notification switch is checked, and the prompt is always
                    // reported as requestable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                        // Without an Activity the rationale check cannot run, so notification is
                        // assumed requestable here, unlike camera and location which report false.
                        // As for camera, a stored flag separates never asked from permanently denied.
                        requestable = if (context is Activity) {
                            // 거부 후 "다시 묻지 않음"을 체크한 경우 false
                            if (!PreferenceUtils.hasRequestedNotification(context)) true
                            else ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.POST_NOTIFICATIONS)
                        } else true
                    } else {
                        granted = NotificationManagerCompat.from(context).areNotificationsEnabled()
                        requestable = true
                    }
                    result.put("permission", "notification")
                    result.put("granted", granted)
                    result.put("requestable", requestable)
                }
                2 -> {
                    // Camera 권한
                    val granted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    val requestable = if (context is Activity) {
                        if (!PreferenceUtils.hasRequestedCamera(context)) true
                        else ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)
                    } else false
                    result.put("permission", "camera")
                    result.put("granted", granted)
                    result.put("requestable", requestable)
                }
                4 -> {
                    // Location 권한
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    // Location has no stored "already asked" flag, so requestable is just the
                    // rationale result.
                    val requestable = if (context is Activity) {
                        // 거부 후 "다시 묻지 않음"을 체크한 경우 false
                        ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    } else false
                    result.put("permission", "location")
                    result.put("granted", granted)
                    result.put("requestable", requestable)
                }
                // Availability is checked on the calling thread before the launch. The permission
                // lookup runs on Dispatchers.IO in the app-wide scope, so it outlives this handler
                // call and sends its own reply.
                3 -> {
                    // Health Connect 권한 (비동기로 처리)
                    val isAvailable = HealthConnectManager.isAvailable(context)

                    // 비동기 처리를 위해 null 반환하고 나중에 콜백 처리
                    // 코루틴 스코프를 사용하여 비동기 처리
                    PelreRioApp.appScope.launch(Dispatchers.IO) {
                        val granted: Boolean
                        val requestable: Boolean

                        try {
                            granted = if (isAvailable) HealthConnectManager.hasStepsPermission(context) else false
                            // A granted result resets the Health Connect denied count kept by
                            // PreferenceUtils.
                            if (granted) {
                                PreferenceUtils.resetHealthConnectDeniedCount(context)
                            }
                            
                            // When granted, requestable is true without asking
                            // HealthConnectManager. When unavailable, granted is false without a
                            // permission query, but isRequestable is still consulted.
                            requestable = if (granted) {
                                true
                            } else {
                                HealthConnectManager.isRequestable(context)
                            }

                            val result = JSONObject()
                            result.put("permission", "healthConnect")
                            result.put("granted", granted)
                            result.put("requestable", requestable)
                            // Only the Health Connect reply carries isAvailable.
                            result.put("isAvailable", isAvailable)

                            // 콜백을 메인 스레드에서 호출
                            val response = JSONObject.quote(result.toString())
                            webView.post {
                                webView.evaluateJavascript("$callbackId($response)", null)
                            }
                        } catch (e: Exception) {
                            // Any exception from the lookup yields an all-false reply, so the
                            // page's callback is still invoked once.
                            Timber.tag("[WebBridge]").d("Error checking Health Connect permission: ${e.message}")
                            val result = JSONObject()
                            result.put("permission", "healthConnect")
                            result.put("granted", false)
                            result.put("requestable", false)
                            result.put("isAvailable", false)

                            val response = JSONObject.quote(result.toString())
                            webView.post {
                                webView.evaluateJavascript("$callbackId($response)", null)
                            }
                        }
                    }

                    // Returning here skips the shared reply below, which would otherwise call the
                    // page's callback a second time with an empty object.
                    return@registerHandler null // 즉시 null 반환
                }
                else -> {
                    result.put("permission", "unknown")
                    result.put("granted", false)
                    result.put("requestable", false)
                }
            }

            // quote turns the JSON text into a JavaScript string literal, so {"granted":true}
            // becomes "{\"granted\":true}" and the callback receives a string to parse, not an
            // object. post runs evaluateJavascript on the WebView's UI thread.
            val response = JSONObject.quote(result.toString())
            webView.post {
                webView.evaluateJavascript("$callbackId($response)", null)
            }
            // The handler's own return value is null, and the page gets its answer only through
            // callbackId.
            null
        }

        
        // 권한 요청
        WebAppInterfaceManager.registerHandler(webView, REQUEST_PERMISSIONS) { params, callbackId ->
            Timber.tag("[WebBridge]").d("requestPermissions $params")
            
            val context = webView.context
            val mainActivity = context as? MainActivity
            // Permission prompts go through MainActivity, so any other context answers at once
            // with resultCode -1.
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("status", "error")
                result.put("message", "Activity context not available")
                
                val response = JSONObject.quote(result.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackId($response)", null)
                }
                return@registerHandler null
            }
            
            // 파라미터에서 권한 타입 추출
            val permissionType = if (params.containsKey("type")) {
                val typeValue = params["type"]
                when (typeValue) {
                    is Number -> typeValue.toInt()
                    is String -> typeValue.toIntOrNull() ?: 0
                    else -> 0
                }
            } else {
                0
            }
            
            Timber.tag("[WebBridge]").d("권한 요청 타입: $permissionType")
            
            // 권한 요청 시작
            when (permissionType) {
                1 -> {
                    Timber.tag("[WebBridge]").d("알림 권한 요청")
                    mainActivity.requestPermission(1, callbackId) // POST_NOTIFICATIONS = 1
                }
                2 -> {
                    Timber.tag("[WebBridge]").d("위치 권한 요청")
                    mainActivity.requestPermission(2, callbackId) // ACCESS_FINE_LOCATION = 2
                }
                else -> {
                    Timber.tag("[WebBridge]").d("알 수 없는 권한 타입: $permissionType")
                    val result = JSONObject()
                    result.put("resultCode", -1)
                    result.put("status", "error")
                    result.put("message", "Unknown permission type: $permissionType")
                    
                    val response = JSONObject.quote(result.toString())
                    webView.post {
                        webView.evaluateJavascript("$callbackId($response)", null)
                    }
                }
            }
            
            null
        }
        
        // 위치 권한 요청
        WebAppInterfaceManager.registerHandler(webView, REQUEST_LOCATION_PERMISSION) { params, callbackId ->
            Timber.tag("[WebBridge]").d("requestLocationPermission $params")
            
            val context = webView.context
            val mainActivity = context as? MainActivity
            // Same guard as requestPermissions, but the error message is just "fail".
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("status", "error")
                result.put("message", "fail")
                
                val response = JSONObject.quote(result.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackId($response)", null)
                }
                return@registerHandler null
            }
            
            // 권한 상태 확인
            val hasPermission = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            
            // If permission is already granted, the handler replies at once with resultCode 0 and
            // status "granted" and shows no prompt. Otherwise MainActivity receives callbackId
            // along with the request.
            if (hasPermission) {
                // 권한이 이미 있으면 즉시 성공 콜백
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("status", "granted")
                result.put("message", "Location permission granted")
                
                val response = JSONObject.quote(result.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackId($response)", null)
                }
            } else {
                // 권한 요청
                mainActivity.requestLocationPermission(callbackId)
            }
            
            null // 비동기 처리이므로 null 반환
        }
    }
}
