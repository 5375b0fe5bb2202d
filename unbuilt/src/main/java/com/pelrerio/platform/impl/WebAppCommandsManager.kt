package com.pelrerio.platform.impl

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.OAuthProvider
import com.google.gson.Gson
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.share.ShareClient
import com.kakao.sdk.share.WebSharerClient
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.pelrerio.platform.FcmMessagingService
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.service.StepCounterManager
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.utils.ToastUtils
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes
import com.dortalor.basic2.lib.WebAppInterfaceManager
import com.dortalor.basic2.utils.Debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// Registers the default WebView command handlers (toast, haptics, clipboard, SMS, device info,
// navigation, sign-in flows, sharing, permissions, location tracking, health data, steps and image saving).
object WebAppCommandsManager {

    // 카카오 Callback
    private var kakaoSignInCallback: ((JSONObject) -> Unit)? = null

    internal val gson = Gson()
    const val RC_SIGN_IN = 9001 // Activity result code
    private const val REQUEST_CODE_PERMISSION = 1
    // Google Sign-In Client

    private var googleSignInClient: GoogleSignInClient? = null
    // Firebase Auth 인스턴스
    private val firebaseAuth = FirebaseAuth.getInstance()
    // Callback storage
    private var googleSignInCallback: ((JSONObject) -> Unit)? = null
    internal var naverSignInCallback: ((JSONObject) -> Unit)? = null
    private var appleSignInCallback: ((JSONObject) -> Unit)? = null
    private var healthPermissionCallback: ((JSONObject) -> Unit)? = null
    private var activityRecognitionPermissionCallback: ((JSONObject) -> Unit)? = null

    // Samsung Health
    private var healthDataService: HealthDataService? = null
    internal var healthDataStore: HealthDataStore? = null

    // 걸음수 측정
    private var stepCounterManager: StepCounterManager? = null

    fun registerDefaultHandlers(webView: WebView) {
        // Show a toast from JS: { command: 'showToast', params: { message: '...', /* position: 'top'|'bottom' */ } }
        WebAppInterfaceManager.registerHandler(webView, "showToast") { params, _ ->
            Debug.printLog("###", "showToast $params")
            val message = params["message"] as? String ?: "No message"
            val position = (params["position"] as? String)?.lowercase()
            val isTop = position == "top"
            (webView.context as? Activity)?.let { activity ->
                activity.runOnUiThread {
                    ToastUtils.showCustomToast(activity, message, position = isTop)
                }
            } ?: run {
                return@registerHandler "Context is not Activity"
            }
            "Toast shown: $message"
        }

        // Haptic feedback from JS: { command: 'haptic', params: { intensity: 'light'|'medium'|'heavy' } }
        WebAppInterfaceManager.registerHandler(webView, "haptic") { params, _ ->
            Debug.printLog("###", "haptic $params")
            val intensity = params["intensity"] as? String ?: "medium"
            (webView.context as? Activity)?.let { activity ->
                activity.runOnUiThread {
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    val effect = when (intensity.lowercase()) {
                        "light" -> VibrationEffect.createOneShot(50, 85)
                        "heavy" -> VibrationEffect.createOneShot(200, 255)
                        else -> VibrationEffect.createOneShot(100, 170) // medium default
                    }
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(effect)
                    }
                }
            } ?: run {
                return@registerHandler "Context is not Activity"
            }
            "Haptic feedback triggered: $intensity"
        }

        // Clipboard from JS: { command: 'clipboard', params: { msg: 'message to copy' } }
        WebAppInterfaceManager.registerHandler(webView, "clipboard") { params, callback ->
            Debug.printLog("###", "clipboard $params")
            val msg = params["msg"] as? String ?: ""
            val context = webView.context
            
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("clip", msg)
            clipboard.setPrimaryClip(clip)
            
            val result = org.json.JSONObject()
            result.put("result", true)
            result.put("code", "SUCCESS")
            val json = JSONObject.quote(result.toString())
            webView.post { clipboardReply(webView, callback, json) }
            
            null // ASYNC - 콜백으로 응답
        }

        // SMS message from JS: { command: 'sms', params: { body: 'message text', url: 'https://...' } }
        WebAppInterfaceManager.registerHandler(webView, "sms") { params, callback ->
            Debug.printLog("###", "sms $params")
            val body = params["body"] as? String ?: "테스트 공유입니다"
            val url = params["url"] as? String ?: ""
            val context = webView.context
            
            if (context !is Activity) {
                // Activity가 아닌 경우 실패 콜백
                val result = org.json.JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                val json = JSONObject.quote(result.toString())
                webView.post { smsNotActivityReply(webView, callback, json) }
                return@registerHandler null
            }
            
            try {
                // SMS 메시지 내용 구성
                val message = buildString {
                    append(body)
                    if (url.isNotEmpty()) {
                        append(" ")
                        append(url)
                    }
                }
                
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("smsto:")
                    putExtra("sms_body", message)
                }
                
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.runOnUiThread {
                        try {
                            context.startActivity(intent)
                            val result = org.json.JSONObject()
                            result.put("result", true)
                            result.put("code", "SUCCESS")
                            val json = JSONObject.quote(result.toString())
                            webView.post { smsSentReply(webView, callback, json) }
                        } catch (e: Exception) {
                            Debug.printLog("###", "Error opening SMS app: ${e.message}")
                            val result = org.json.JSONObject()
                            result.put("result", false)
                            result.put("code", "FAILED")
                            val json = JSONObject.quote(result.toString())
                            webView.post { smsFailedReply(webView, callback, json) }
                        }
                    }
                } else {
                    val result = org.json.JSONObject()
                    result.put("result", false)
                    result.put("code", "NOT_SUPPORTED")
                    val json = JSONObject.quote(result.toString())
                    webView.post { smsNotSupportedReply(webView, callback, json) }
                }
                
            } catch (e: Exception) {
                Debug.printLog("###", "Error in SMS function: ${e.message}")
                val result = org.json.JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                val json = JSONObject.quote(result.toString())
                webView.post { smsErrorReply(webView, callback, json) }
            }
            
            null
        }

        // Device/app info: { command: 'getDeviceInfo', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getDeviceInfo") { params, _ ->
            Debug.printLog("###", "getDeviceInfo $params")
            val ctx = webView.context
            val brand = android.os.Build.BRAND
            val model = android.os.Build.MODEL
            val osVersion = android.os.Build.VERSION.RELEASE
            val packageManager = ctx.packageManager
            val pkgName = ctx.packageName
            val appVersionName = try {
                packageManager.getPackageInfo(pkgName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
            val appVersionCode = try {
                val info = packageManager.getPackageInfo(pkgName, 0)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    info.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toString()
                }
            } catch (_: Exception) { "" }
            val deviceId = android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            val payload = gson.toJson(
                mapOf(
                    "brand" to brand,
                    "model" to model,
                    "osVersion" to osVersion,
                    "appVersionName" to appVersionName,
                    "appVersionCode" to appVersionCode,
                    "deviceId" to deviceId,
                )
            )
            payload
        }

        // Terminate app: { command: 'terminateApp', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "terminateApp") { params, _ ->
            Debug.printLog("###", "terminateApp $params")
            (webView.context as? MainActivity)?.let { activity ->
                activity.runOnUiThread {
                    // 중단 전 위치 서비스 중지
                    val mainActivity = webView.context as? MainActivity
                    mainActivity?.viewModel?.locationManager?.stopLocationTracking()
                    Debug.printLog("###", "Location tracking stopped before app termination")
                    
                    mainActivity?.finishAffinity()
                }
            }
            "App Terminated"
        }

        // Close current window (pop back/remove tab): { command: 'closeWindow', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "closeWindow") { params, _ ->
            Debug.printLog("###", "closeWindow $params")
            (webView.context as? MainActivity)?.let { activity ->
                activity.removeNewWebView(webView)
            }
            "Window Closed"
        }

        // Photo upload from JS: { command: 'takePhoto', params: { method: 0 /* 갤러리업로드 */ | 1 /* 카메라 업로드 */ } }
        WebAppInterfaceManager.registerHandler(webView, "takePhoto") { params, callbackId ->
            Debug.printLog("###", "takePhoto $params")
            val method = (params["method"] as? Double)?.toInt() ?: 0
            (webView.context as? MainActivity)?.let { activity ->
                activity.runOnUiThread {
                    val vm = (webView.context as? MainActivity)?.viewModel
                    vm?.let {
                        it.imageUploadCallback.value = callbackId
                        when (method) {
                            0 -> it.requestGalleryUpload.value = true
                            1 -> it.requestCameraUpload.value = true
                            else -> Debug.printLog("###", "Unknown takePhoto method: $method")
                        }
                    }
                }
            }
            // ** ASYNC - 콜백으로 응답
            null
        }
        
        // Multiple Photos Upload: { command: 'takePhotos', params: { maxCount: 20 } }
        WebAppInterfaceManager.registerHandler(webView, "takePhotos") { params, callbackId ->
            Debug.printLog("###", "takePhotos $params")
            val maxCount = (params["maxCount"] as? Double)?.toInt() ?: 1
            
            if (maxCount <= 0) {
                callbackId?.let { cb -> 
                    webView.post { 
                        takePhotosReply(webView, cb, """{"success":false,"message":"maxCount must be greater than 0","cancelled":true}""") 
                    }
                }
                return@registerHandler null
            }
            
            (webView.context as? MainActivity)?.let { activity ->
                activity.runOnUiThread {
                    val vm = (webView.context as? MainActivity)?.viewModel
                    vm?.let {
                        it.multiImageUploadCallback.value = callbackId
                        it.maxImageCount.value = maxCount
                        it.requestMultiGalleryUpload.value = true
                    }
                }
            }
            // ** ASYNC - 콜백으로 응답
            null
        }

        // Open app permission settings: { command: 'openPermissionSettings', params: { type: 1 /* 알림 */ | 기타 /* 앱 정보 */ } }
        WebAppInterfaceManager.registerHandler(webView, "openPermissionSettings") { params, _ ->
            Debug.printLog("###", "openPermissionSettings $params")
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context
            val intent = if (type == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Open this app's notification settings (Android 13+)
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                }
            } else {
                // Fallback: open App Info where Permissions are listed
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.fromParts("package", context.packageName, null)
                }
            }
            try { 
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }

        // Get push token: { command: 'getPushToken', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getPushToken") { _, callbackId ->
            Debug.printLog("###", "getPushToken called")
            val deviceId = android.provider.Settings.Secure.getString(
                webView.context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )

            FcmMessagingService.getPushToken(webView.context) { pushToken, error ->
                pushTokenReply(webView, deviceId, callbackId, pushToken, error)
            }
            null // ASYNC - 콜백으로 응답
        }

        // Get permission status: { command: 'getPermissionStatus', params: { type: 1 /* 알림 권한 */ | 2 /* 카메라 권한 */ } }
        WebAppInterfaceManager.registerHandler(webView, "getPermissionStatus") { params, callbackId ->
            Debug.printLog("###", "getPermissionStatus $params")
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context
            val result = org.json.JSONObject()
            when (type) {
                1 -> {
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                    } else {
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    }
                    
                    // For Android 13+, requestable follows the permission rationale
                    val shouldShowPermissionRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context is Activity) {
                        ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        true
                    }
                    
                    result.put("permission", "notification")
                    result.put("granted", granted)
                    result.put("requestable", shouldShowPermissionRequest)
                }
                2 -> {
                    val granted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    
                    // For camera, check if we should show permission request
                    val shouldShowPermissionRequest = if (context is Activity) {
                        !PreferenceUtils.hasRequestedCamera(context) || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)
                    } else {
                        false
                    }
                    
                    result.put("permission", "camera")
                    result.put("granted", granted)
                    result.put("requestable", shouldShowPermissionRequest)
                }
                else -> {
                    result.put("permission", "unknown")
                    result.put("granted", false)
                    result.put("requestable", false)
                }
            }
            val json = JSONObject.quote(result.toString())
            // ** ASYNC 응답
            webView.post { permissionStatusReply(webView, callbackId, json) }
            null
        }

        // Store string: { command: 'setValue', params: { key: 'k', value: 'v' } }
        WebAppInterfaceManager.registerHandler(webView, "setValue") { params, _ ->
            Debug.printLog("###", "setValue $params")
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            val value = params["value"] as? String ?: ""
            
            PreferenceUtils.setWebKeyValue(webView.context, key, value)
            "Stored key=$key"
        }

        // Retrieve string: { command: 'getValue', params: { key: 'k' } }
        WebAppInterfaceManager.registerHandler(webView, "getValue") { params, callbackId ->
            Debug.printLog("###", "getValue $params")
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            val saved = PreferenceUtils.getWebKeyValue(webView.context, key)
            val result = org.json.JSONObject()
            result.put("key", key)
            result.put("value", saved)
            val json = JSONObject.quote(result.toString())
            // ** ASYNC - 콜백으로 응답
            webView.post { getValueReply(webView, callbackId, json) }
            null
        }

        // Show optional update dialog: { command: 'showOptionalUpdate', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "showOptionalUpdate") { params, _ ->
            Debug.printLog("###", "showOptionalUpdate $params")
            (webView.context as? MainActivity)?.let { activity ->
                activity.viewModel?.updateMessage?.value = "새 버전이 출시되었습니다.\n업데이트 하시겠습니까?"
            }
            (webView.context as? MainActivity)?.runOnUiThread {
                (webView.context as? MainActivity)?.viewModel?.showOptionalUpdate?.value = true
            }
            null
        }

        // Show mandatory update dialog: { command: 'showMandatoryUpdate', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "showMandatoryUpdate") { params, _ ->
            Debug.printLog("###", "showMandatoryUpdate $params")
            (webView.context as? MainActivity)?.let { activity ->
                activity.viewModel?.updateMessage?.value = "최신 버전으로 업데이트하신 후 이용 가능합니다."
            }
            (webView.context as? MainActivity)?.runOnUiThread {
                (webView.context as? MainActivity)?.viewModel?.showMandatoryUpdate?.value = true
            }
            null
        }

        // Move to app store: { command: 'moveToAppStore', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "moveToAppStore") { params, _ ->
            Debug.printLog("###", "moveToAppStore $params")
            val activity = webView.context as? Activity ?: return@registerHandler null
            activity.runOnUiThread {
                val pkg = activity.packageName
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                activity.startActivity(intent)
            }
        }

        // Open external browser: { command: 'openExternalBrowser', params: { url: 'https://...' } }
        WebAppInterfaceManager.registerHandler(webView, "openExternalBrowser") { params, _ ->
            Debug.printLog("###", "openExternalBrowser $params")
            val context = webView.context
            val url = params["url"] as? String
            if (url.isNullOrBlank()) {
                Debug.printLog("###", "openExternalBrowser: Missing or empty URL parameter")
                return@registerHandler "Missing or empty URL parameter"
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // Use runOnUiThread to ensure proper execution on main thread
                (context as? Activity)?.runOnUiThread {
                    context.startActivity(intent)
                }
                
                Debug.printLog("###", "openExternalBrowser: Successfully opened URL: $url")
                return@registerHandler null // Success case
            } catch (e: android.content.ActivityNotFoundException) {
                Debug.printLog("###", "openExternalBrowser: No app found to handle URL: $url")
                return@registerHandler "No app found to handle URL"
            } catch (e: Exception) {
                Debug.printLog("###", "openExternalBrowser: Error opening URL: ${e.message}")
                return@registerHandler "Error opening URL: ${e.message}"
            }
        }

        // Get version info: { command: 'getVersionInfo', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getVersionInfo") { params, callbackId ->
            Debug.printLog("###", "getVersionInfo $params")
            val ctx = webView.context
            val pm = ctx.packageManager
            val pkgName = ctx.packageName
            
            val version = try {
                pm.getPackageInfo(pkgName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
            
            val code = try {
                val info = pm.getPackageInfo(pkgName, 0)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    info.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toString()
                }
            } catch (_: Exception) { "" }
            
            val result = org.json.JSONObject()
            result.put("version", version)
            result.put("code", code)
            val json = JSONObject.quote(result.toString())
            // ** ASYNC - 콜백으로 응답
            webView.post { versionInfoReply(webView, callbackId, json) }
            null
        }

        // Sign-in with Kakao: { command: 'loginKakao', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "loginKakao") { params, callbackId ->
            Debug.printLog("###", "loginKakao called")
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = org.json.JSONObject()
                result.put("resultCode", -1)
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { kakaoNotActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // 이전 카카오 로그인 세션 정리
            try {
                UserApiClient.instance.logout { error ->
                    if (error != null) {
                        Debug.printLog("###", "Kakao logout error: ${error.message}")
                    } else {
                        Debug.printLog("###", "Previous Kakao login session cleared")
                    }
                }
            } catch (e: Exception) {
                Debug.printLog("###", "Error clearing previous Kakao session: ${e.message}")
            }
            
            try {
                // 카카오톡 설치 여부 확인
                val isKakaoTalkNeeded = UserApiClient.instance.isKakaoTalkLoginAvailable(context)
                Debug.printLog("###", "KakaoTalk app installed: $isKakaoTalkNeeded")
                
                // 콜백 설정
                kakaoSignInCallback = { resultJson ->
                    val resultCode = resultJson.optInt("resultCode", -1)
                    
                    if (resultCode == 0) {
                        Log.v("TEST", "Kakao Sign-In SUCCESS: $resultJson")
                        Debug.printLog("###", "Kakao Sign-In SUCCESS: User=${resultJson.optString("email", "unknown")}")
                    } else {
                        Log.e("TEST", "Kakao Sign-In FAILED: $resultJson")
                        Debug.printLog("###", "Kakao Sign-In FAILED: ${resultJson.optString("message", "Unknown error")}")
                    }
                    
                    // ** ASYNC 응답
                    val webResult = org.json.JSONObject()
                    webResult.put("result", resultCode)
                    webResult.put("type", "kakao")
                    webResult.put("id", resultJson.optString("id", ""))
                    webResult.put("email", resultJson.optString("email", ""))
                    val json = JSONObject.quote(webResult.toString())
                    webView.post { kakaoSignInReply(webView, callbackId, json) }
                }
                
                // 공통 콜백 로직
                val kakaoCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
                    if (error != null) {
                        Log.e("TEST", "카카오계정으로 로그인 실패", error)
                        
                        val errorResult = JSONObject()
                        errorResult.put("resultCode", -1)
                        errorResult.put("message", "카카오 로그인 실패: ${error.message}")
                        errorResult.put("id", "")
                        errorResult.put("email", "")
                        
                        kakaoSignInCallback?.invoke(errorResult)
                    } else if (token != null) {
                        Log.i("TEST", "카카오계정으로 로그인 성공")
                        
                        // 사용자 정보 요청
                        UserApiClient.instance.me { user, error ->
                            if (error != null) {
                                Log.e("TEST", "사용자 정보 요청 실패", error)
                                
                                val errorResult = JSONObject()
                                errorResult.put("resultCode", -1)
                                errorResult.put("message", "사용자 정보 요청 실패: ${error.message}")
                                errorResult.put("id", "")
                                errorResult.put("email", "")
                                
                                kakaoSignInCallback?.invoke(errorResult)
                            } else if (user != null) {
                                Log.i("TEST", "사용자 정보 요청 성공" +
                                        "\n회원번호: ${user.id}" +
                                        "\n이메일: ${user.kakaoAccount?.email}")
                                
                                val successResult = JSONObject()
                                successResult.put("resultCode", 0)
                                successResult.put("message", "카카오 로그인 성공")
                                successResult.put("id", user.id?.toString() ?: "")
                                successResult.put("email", user.kakaoAccount?.email ?: "")
                                
                                kakaoSignInCallback?.invoke(successResult)
                            }
                        }
                    }
                }
                
                if (isKakaoTalkNeeded) {
                    // 카카오톡으로 로그인
                    Debug.printLog("###", "Starting Kakao login via KakaoTalk app")
                    UserApiClient.instance.loginWithKakaoTalk(context) { token, error ->
                        if (error != null) {
                            Log.e("TEST", "카카오톡으로 로그인 실패", error)
                            
                            // 사용자가 로그인을 취소한 경우
                            if (error is ClientError && 
                                error.reason == ClientErrorCause.Cancelled) {
                                
                                val cancelResult = JSONObject()
                                cancelResult.put("resultCode", -1)
                                cancelResult.put("message", "사용자가 로그인을 취소했습니다")
                                cancelResult.put("id", "")
                                cancelResult.put("email", "")
                                
                                kakaoSignInCallback?.invoke(cancelResult)
                            } else {
                                // 그 외 오류: 카카오계정으로 로그인 시도
                                Debug.printLog("###", "KakaoTalk login failed, fallback to KakaoAccount login")
                                UserApiClient.instance.loginWithKakaoAccount(context, callback = kakaoCallback)
                            }
                        } else if (token != null) {
                            Log.i("TEST", "카카오톡으로 로그인 성공")
                            kakaoCallback(token, null)
                        }
                    }
                } else {
                    // 카카오계정으로 로그인
                    Debug.printLog("###", "Starting Kakao login via web browser")
                    UserApiClient.instance.loginWithKakaoAccount(context, callback = kakaoCallback)
                }
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                Debug.printLog("###", "Error starting Kakao Sign-In: ${e.message}")
                val result = org.json.JSONObject()
                result.put("resultCode", -1)
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { kakaoErrorReply(webView, callbackId, json) }
                null
            }
        }

        // Sign-in with Naver: { command: 'loginNaver', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "loginNaver") { params, callbackId ->
            Debug.printLog("###", "loginNaver called")
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = org.json.JSONObject()
                result.put("resultCode", -1)
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { naverNotActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // 콜백 설정
                naverSignInCallback = { resultJson ->
                    val resultCode = resultJson.optInt("result", -1)
                    
                    if (resultCode == 0) {
                        Log.v("TEST", "Naver Sign-In SUCCESS: $resultJson")
                        Debug.printLog("###", "Naver Sign-In SUCCESS: User=${resultJson.optString("email", "unknown")}")
                    } else {
                        Log.e("TEST", "Naver Sign-In FAILED: $resultJson")
                        Debug.printLog("###", "Naver Sign-In FAILED: ${resultJson.optString("message", "Unknown error")}")
                    }
                    
                    // ** ASYNC 응답
                    val naverResult = org.json.JSONObject()
                    naverResult.put("result", resultCode)
                    naverResult.put("type", "naver")
                    naverResult.put("id", resultJson.optString("id", ""))
                    naverResult.put("email", resultJson.optString("email", ""))
                    val json = JSONObject.quote(naverResult.toString())
                    webView.post { naverSignInReply(webView, callbackId, json) }
                }
                
                // 이전 네이버 로그인 세션 정리
                try {
                    NaverIdLoginSDK.logout()
                    Debug.printLog("###", "Previous Naver login session completely cleared")
                } catch (e: Exception) {
                    Debug.printLog("###", "Error clearing previous session: ${e.message}")
                }
                
                // 네이버 앱 설치 여부 확인
                val naverAppInstalled = isNaverAppInstalled(context)
                Debug.printLog("###", "Naver app installed: $naverAppInstalled")
                
                // 네이버 로그인 콜백
                val naverLoginCallback = NaverLoginCallback()
                
                if (naverAppInstalled) {
                    // 네이버 앱으로 로그인
                    Debug.printLog("###", "Starting Naver login via Naver app")
                    NaverIdLoginSDK.authenticate(context, naverLoginCallback)
                } else {
                    // 웹 브라우저로 로그인
                    Debug.printLog("###", "Starting Naver login via web browser")
                    NaverIdLoginSDK.authenticate(context, naverLoginCallback)
                }
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                Debug.printLog("###", "Error starting Naver Sign-In: ${e.message}")
                val result = org.json.JSONObject()
                result.put("result", -1)
                result.put("type", "naver")
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { naverErrorReply(webView, callbackId, json) }
                null
            }
        }

        // Sign-in with Google: { command: 'loginGoogle', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "loginGoogle") { params, callbackId ->
            Log.v("TEST", "loginGoogle called")
            Debug.printLog("###", "loginGoogle called")
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("type", "google")
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { googleNotActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // 이전 로그인 세션 정리
                val previousClient = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN)
                previousClient.signOut() // 이전 로그인 세션 정리
                
                // Google Sign-In 옵션 설정
                val gso = GoogleSignInOptions.Builder()
                    .requestEmail()
                    .requestIdToken(getWebClientId())
                    .build()
                
                // Google Sign-In Client 생성
                googleSignInClient = GoogleSignIn.getClient(context, gso)
                
                // 콜백 설정
                googleSignInCallback = { resultJson ->
                    val resultCode = resultJson.optInt("result", -1)
                    
                    // ** ASYNC 응답
                    val googleResult = JSONObject()
                    googleResult.put("result", resultCode)
                    googleResult.put("type", "google")
                    
                    if (resultCode == 0) {
                        // 성공한 경우 data 객체에서 정보 추출
                        val data = resultJson.optJSONObject("data")
                        googleResult.put("id", data?.optString("id", ""))
                        googleResult.put("email", data?.optString("email", ""))
                    } else {
                        // 실패한 경우 빈 값
                        googleResult.put("id", "")
                        googleResult.put("email", "")
                    }
                    
                    val json = JSONObject.quote(googleResult.toString())
                    webView.post { googleSignInReply(webView, callbackId, json) }
                }
                
                // Sign-In Intent 시작
                val signInIntent = googleSignInClient?.signInIntent
                context.startActivityForResult(signInIntent, RC_SIGN_IN)
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                Debug.printLog("###", "Error starting Google Sign-In: ${e.message}")
                val result = JSONObject()
                result.put("result", -1)
                result.put("type", "google")
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { googleErrorReply(webView, callbackId, json) }
                null
            }
        }

        // Kakao custom share from JS: { command: 'shareKakao', params: { title, description, image_url, url } }
        WebAppInterfaceManager.registerHandler(webView, "shareKakao") { params, callbackId ->
            Debug.printLog("###", "shareKakao $params")
            val title = params["title"] as? String ?: "공유 테스트"
            val description = params["description"] as? String ?: "공유하기를 테스트합니다."
            val imageUrl = params["image_url"] as? String ?: "https://mud-kage.kakao.com/dn/Q2iNx/btqgeRgV54P/VLdBs9cvyn8BJXB3o7N8UK/kakaolink40_original.png"
            val url = params["url"] as? String ?: "https://m.dev.webapp.example"
            
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Context is not Activity")
                val json = JSONObject.quote(result.toString())
                webView.post { shareKakaoNotActivity(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // Kakao 사용자 정의 템플릿 ID
                val templateId = 123782L
                
                // Template args를 Map으로 구성
                val templateArgs = mapOf(
                    "title" to title,
                    "description" to description,
                    "image_url" to imageUrl,
                    "url" to url
                )
                
                // 카카오톡 설치 여부 확인
                if (ShareClient.instance.isKakaoTalkSharingAvailable(context)) {
                    // 카카오톡으로 카카오톡 공유 가능
                    ShareClient.instance.shareCustom(context, templateId, templateArgs) { sharingResult, error ->
                        shareKakaoDone(webView, callbackId, context, sharingResult, error)
                    }
                } else {
                    // 카카오톡 미설치: 웹 공유 사용
                    val sharerUrl = WebSharerClient.instance.makeCustomUrl(templateId, templateArgs)
                    
                    // CustomTabs로 웹 공유 실행
                    try {
                        KakaoCustomTabsClient.openWithDefault(context, sharerUrl)
                    } catch (e: UnsupportedOperationException) {
                        // CustomTabs 지원 브라우저 없음
                    }
                    
                    try {
                        KakaoCustomTabsClient.open(context, sharerUrl)
                    } catch (e: ActivityNotFoundException) {
                        // 설치된 브라우저 없음
                    }
                }
            } catch (e: Exception) {
                Debug.printLog("###", "shareKakao 오류: ${e.message}")
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "카카오 공유 오류: ${e.message}")
                val json = JSONObject.quote(result.toString())
                webView.post { shareKakaoFailed(webView, callbackId, json) }
            }
            null
        }

        // General share from JS: { command: 'share', params: { title: '제목', text: '텍스트 내용', url: '링크', type: 'text/plain' } }
        WebAppInterfaceManager.registerHandler(webView, "share") { params, callbackId ->
            Debug.printLog("###", "share $params")
            val title = params["title"] as? String ?: ""
            val text = params["text"] as? String ?: ""
            val url = params["url"] as? String ?: ""
            val mimeType = params["type"] as? String ?: "text/plain"
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Context is not Activity")
                val json = JSONObject.quote(result.toString())
                webView.post { shareNotActivity(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // 공유할 내용 구성 (제목, 텍스트, URL을 조합)
                val shareContent = buildString {
                    if (title.isNotEmpty()) {
                        append(title)
                        if (text.isNotEmpty() || url.isNotEmpty()) {
                            append("\n\n")
                        }
                    }
                    if (text.isNotEmpty()) {
                        append(text)
                        if (url.isNotEmpty()) {
                            append("\n\n")
                        }
                    }
                    if (url.isNotEmpty()) {
                        append(url)
                    }
                }
                
                // 공유할 내용이 없는 경우
                if (shareContent.isEmpty()) {
                    val result = JSONObject()
                    result.put("resultCode", -1)
                    result.put("message", "No content to share")
                    val json = JSONObject.quote(result.toString())
                    webView.post { shareNoContent(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                // ACTION_SEND 인텐트 생성
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareContent)
                    if (title.isNotEmpty()) {
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    type = mimeType
                }
                
                // createChooser로 사용자 선택 화면 표시, runOnUiThread로 즉시 실행
                val chooserIntent = Intent.createChooser(shareIntent, "공유하기")
                
                // UI 스레드에서 즉시 실행
                context.runOnUiThread {
                    try {
                        context.startActivity(chooserIntent)
                        
                        // 시트가 성공적으로 열렸음을 콜백
                        val result = JSONObject()
                        result.put("resultCode", 0)
                        result.put("message", "Share dialog opened successfully")
                        val json = JSONObject.quote(result.toString())
                        webView.post { shareDialogOpened(webView, callbackId, json) }
                    } catch (e: Exception) {
                        Debug.printLog("###", "Error opening share dialog: ${e.message}")
                        val result = JSONObject()
                        result.put("resultCode", -1)
                        result.put("message", "Failed to open share dialog: ${e.message}")
                        val json = JSONObject.quote(result.toString())
                        webView.post { shareDialogFailed(webView, callbackId, json) }
                    }
                }
                
            } catch (e: Exception) {
                Debug.printLog("###", "Error in share function: ${e.message}")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Error: ${e.message}")
                val json = JSONObject.quote(result.toString())
                webView.post { shareError(webView, callbackId, json) }
            }
            
            null
        }

        // Sign-in with Apple: { command: 'loginApple', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "loginApple") { params, callbackId ->
            Debug.printLog("###", "loginApple called")
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                val result = org.json.JSONObject()
                result.put("resultCode", -1)
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { appleNotActivity(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // 이전 Firebase 로그인 세션 정리
                try {
                    firebaseAuth.signOut()
                    Debug.printLog("###", "Previous Firebase login session cleared")
                } catch (e: Exception) {
                    Debug.printLog("###", "Error clearing previous Firebase session: ${e.message}")
                }
                
                // Apple 로그인 시작 (Firebase 사용)
                Debug.printLog("###", "Starting Apple login via Firebase")
                appleSignInCallback = { resultJson ->
                    val resultCode = resultJson.optInt("resultCode", -1)
                    
                    if (resultCode == 0) {
                        Log.v("TEST", "Apple Sign-In SUCCESS: $resultJson")
                        Debug.printLog("###", "Apple Sign-In SUCCESS: User=${resultJson.optString("email", "unknown")}")
                    } else {
                        Log.e("TEST", "Apple Sign-In FAILED: $resultJson")
                        Debug.printLog("###", "Apple Sign-In FAILED: ${resultJson.optString("message", "Unknown error")}")
                    }
                    
                    // ** ASYNC 응답
                    val webResult = org.json.JSONObject()
                    webResult.put("result", resultCode)
                    webResult.put("type", "apple")
                    webResult.put("id", resultJson.optString("id", ""))
                    webResult.put("email", resultJson.optString("email", ""))
                    val json = JSONObject.quote(webResult.toString())
                    webView.post { appleResult(webView, callbackId, json) }
                }
                
                // Firebase Apple 로그인 시작
                val provider = OAuthProvider.newBuilder("apple.com")
                    .setScopes(arrayListOf("email", "name"))
                    .build()
                
                val pending = firebaseAuth.startActivityForSignInWithProvider(context, provider)
                    pending.addOnSuccessListener { authResult ->
                        Log.i("TEST", "Firebase Apple 로그인 성공")
                        
                        val user = authResult.user
                        if (user != null) {
                            Log.i("TEST", "Apple 사용자 정보: " +
                                    "\nUID: ${user.uid}" +
                                    "\n이메일: ${user.email}" +
                                    "\n이름: ${user.displayName}")
                            
                            // 성공 결과를 JSON으로 전달
                            val result = JSONObject()
                            result.put("resultCode", 0)
                            result.put("message", "애플 로그인 성공")
                            result.put("id", user.uid)
                            result.put("email", user.email ?: "")
                            result.put("name", user.displayName ?: "")
                            
                            appleSignInCallback?.invoke(result)
                        } else {
                            // 사용자 정보를 가져올 수 없는 경우
                            val errorResult = JSONObject()
                            errorResult.put("resultCode", -1)
                            errorResult.put("message", "사용자 정보를 가져올 수 없습니다")
                            errorResult.put("id", "")
                            errorResult.put("email", "")
                            
                            appleSignInCallback?.invoke(errorResult)
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("TEST", "Firebase Apple 로그인 실패", e)
                        
                        val errorMessage = when {
                            e is FirebaseAuthException -> {
                                when (e.errorCode) {
                                    "ERROR_USER_CANCELLED" -> "사용자가 로그인을 취소했습니다"
                                    "ERROR_WEB_CONTEXT_CANCELLED" -> "로그인 과정이 취소되었습니다"
                                    "ERROR_NETWORK_REQUEST_FAILED" -> "네트워크 연결을 확인해주세요"
                                    else -> "애플 로그인 실패: ${e.message}"
                                }
                            }
                            else -> "애플 로그인 실패: ${e.message}"
                        }
                        
                        val errorResult = JSONObject()
                        errorResult.put("resultCode", -1)
                        errorResult.put("message", errorMessage)
                        errorResult.put("id", "")
                        errorResult.put("email", "")
                        
                        appleSignInCallback?.invoke(errorResult)
                    }
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                Debug.printLog("###", "Error starting Apple Sign-In: ${e.message}")
                val result = org.json.JSONObject()
                result.put("resultCode", -1)
                result.put("message", "애플 로그인 시작 실패: ${e.message}")
                result.put("id", "")
                result.put("email", "")
                val json = JSONObject.quote(result.toString())
                webView.post { appleStartFailed(webView, callbackId, json) }
                null
            }
        }

        // Request permissions: { command: 'requestPermissions', params: { type: 1 /* 알림 권한 요청 */ | 2 /* 위치 권한 요청 */ | 3 /* 동작 및 피트니스 권한 요청 */ } }
        WebAppInterfaceManager.registerHandler(webView, "requestPermissions") { params, callbackId ->
            Debug.printLog("###", "requestPermissions $params")
            val context = webView.context
            
            // WebView context를 MainActivity로 캐스팅
            val mainActivity = context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("status", "error")
                result.put("message", "Activity context not available")
                val json = JSONObject.quote(result.toString())
                webView.post { permissionsNoActivity(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // params에서 권한 타입 추출
            val permissionType = when (val typeValue = params["type"]) {
                is Number -> typeValue.toInt()
                is String -> typeValue.toIntOrNull() ?: 0
                else -> 0
            }
            
            Debug.printLog("###", "권한 요청 타입: $permissionType")
            
            when (permissionType) {
                1 -> {
                    // 알림 권한 요청
                    Debug.printLog("###", "알림 권한 요청")
                    mainActivity.requestPermission(1, callbackId)
                }
                2 -> {
                    // 위치 권한 요청
                    Debug.printLog("###", "위치 권한 요청")
                    mainActivity.requestPermission(2, callbackId)
                }
                3 -> {
                    // 동작 및 피트니스 권한 요청
                    Debug.printLog("###", "동작 및 피트니스 권한 요청")
                    mainActivity.requestPermission(3, callbackId)
                }
                else -> {
                    // 알 수 없는 권한 타입
                    Debug.printLog("###", "알 수 없는 권한 타입: $permissionType")
                    val result = JSONObject()
                    result.put("resultCode", -1)
                    result.put("status", "error")
                    result.put("message", "Unknown permission type: $permissionType")
                    val json = JSONObject.quote(result.toString())
                    webView.post { permissionsUnknownType(webView, callbackId, json) }
                }
            }
            
            null // ** ASYNC - 콜백으로 응답
        }

        // Request location permission only: { command: 'requestLocationPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "requestLocationPermission") { params, callbackId ->
            Debug.printLog("###", "requestLocationPermission $params")
            val context = webView.context
            
            // WebView context를 MainActivity로 캐스팅
            val mainActivity = context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("status", "error")
                result.put("message", "fail")
                val json = JSONObject.quote(result.toString())
                webView.post { locationNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // 이미 위치 권한이 있는지 체크
            val isLocationPermissionGranted = ContextCompat.checkSelfPermission(
                mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            
            if (isLocationPermissionGranted) {
                // 이미 권한이 있는 경우 즉시 응답
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("status", "granted")
                result.put("message", "Location permission granted")
                val json = JSONObject.quote(result.toString())
                webView.post { locationGrantedReply(webView, callbackId, json) }
            } else {
                // 권한이 없는 경우 권한 요청
                mainActivity.requestLocationPermission(callbackId)
            }
            
            null // ** ASYNC - 콜백으로 응답
        }

        // Start location tracking: { command: 'startLocationTracking', params: { exerciseNo, exerciseType, missionTime, missionValue, workoutType, gender, weight, height } }
        WebAppInterfaceManager.registerHandler(webView, "startLocationTracking") { params, callbackId ->
            Debug.printLog("###", "startLocationTracking $params")
            Debug.printLog("###", "🔍 WebAppCommandsManager startLocationTracking 핸들러 시작")
            val mainActivity = webView.context as? MainActivity
            Debug.printLog("###", "🏢 Activity 확인: ${mainActivity?.javaClass?.simpleName ?: "null"}")
            if (mainActivity == null) {
                Debug.printLog("###", "❌ Activity가 null입니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Activity context not available")
                result.put("status", "error")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            val hasLocationPermission = mainActivity.viewModel.locationManager?.hasLocationPermission() ?: false
            Debug.printLog("###", "🔐 위치 권한 상태: $hasLocationPermission")
            if (!hasLocationPermission) {
                Debug.printLog("###", "❌ 위치 권한이 없습니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Location permission required")
                result.put("status", "permission_denied")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingPermissionDeniedReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            Debug.printLog("###", "   params.contains('exerciseNo'): ${params.containsKey("exerciseNo")}")
            Debug.printLog("###", "   params['exerciseNo'] raw: ${params["exerciseNo"]}")
            val exerciseNo = if (params.containsKey("exerciseNo")) {
                (params["exerciseNo"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            Debug.printLog("###", "   params.contains('exerciseType'): ${params.containsKey("exerciseType")}")
            Debug.printLog("###", "   params['exerciseType'] raw: ${params["exerciseType"]}")
            val exerciseType = if (params.containsKey("exerciseType")) {
                (params["exerciseType"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val missionTime = if (params.containsKey("missionTime")) {
                when (val value = params["missionTime"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val missionValue = if (params.containsKey("missionValue")) {
                when (val value = params["missionValue"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val workoutType = if (params.containsKey("workoutType")) {
                (params["workoutType"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val gender = if (params.containsKey("gender")) {
                (params["gender"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val weight = if (params.containsKey("weight")) {
                when (val value = params["weight"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val height = if (params.containsKey("height")) {
                when (val value = params["height"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            
            Debug.printLog("###", "🔧 최종 파싱 결과:")
            Debug.printLog("###", "   exerciseNo: $exerciseNo")
            Debug.printLog("###", "   exerciseType: $exerciseType")
            Debug.printLog("###", "   missionTime: ${missionTime ?: 0}초")
            Debug.printLog("###", "   missionValue: ${missionValue ?: 0}m")
            Debug.printLog("###", "   workoutType: $workoutType")
            Debug.printLog("###", "   gender: $gender")
            Debug.printLog("###", "   weight: ${weight ?: 0}kg")
            Debug.printLog("###", "   height: ${height ?: 0}cm")
            Debug.printLog("###", "🔧 전체 params: $params")
            
            if (!exerciseType.isNullOrEmpty()) {
                Debug.printLog("###", "✅ 모든 조건 통과, LocationManager.startLocationTracking() 호출 중...")
                Debug.printLog("###", "🔧 최종 전달 파라미터:")
                Debug.printLog("###", "   exerciseNo: '$exerciseNo'")
                Debug.printLog("###", "   exerciseType: '$exerciseType' (길이: ${exerciseType.length})")
                Debug.printLog("###", "   missionTime: $missionTime")
                Debug.printLog("###", "   missionValue: $missionValue")
                Debug.printLog("###", "   workoutType: '$workoutType'")
                Debug.printLog("###", "   gender: '$gender'")
                Debug.printLog("###", "   weight: $weight")
                Debug.printLog("###", "   height: $height")
                try {
                    mainActivity.viewModel.locationManager?.startLocationTracking(
                        1.0, exerciseNo, exerciseType, missionTime, workoutType, missionValue, gender, weight, height
                    )
                    Debug.printLog("###", "✅ LocationManager.startLocationTracking() 호출 완료")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationManager.startLocationTracking() 호출 실패: ${e.message}")
                    e.printStackTrace()
                }
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("message", "Background location tracking started")
                result.put("status", "tracking")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingStartedReply(webView, callbackId, json) }
                Debug.printLog("###", "🎉 startLocationTracking 핸들러 완료")
            } else {
                Debug.printLog("###", "❌ exerciseType이 필수값입니다")
                val json = JSONObject.quote(
                    JSONObject(
                        mapOf(
                            "resultCode" to -1,
                            "message" to "exerciseType is required",
                            "status" to "parameter_missing"
                        )
                    ).toString()
                )
                webView.post { trackingMissingTypeReply(webView, callbackId, json) }
            }
            
            null // ** ASYNC - 콜백으로 응답
        }

        // Start location tracking (V2): { command: 'startLocationTrackingV2', params: { interval, exerciseNo, exerciseType, missionTime, missionValue, challengeNo, gender, weight, height } }
        WebAppInterfaceManager.registerHandler(webView, "startLocationTrackingV2") { params, callbackId ->
            Debug.printLog("###", "startLocationTrackingV2 $params")
            Debug.printLog("###", "🔍 WebAppCommandsManager startLocationTrackingV2 핸들러 시작")
            val mainActivity = webView.context as? MainActivity
            Debug.printLog("###", "🏢 Activity 확인: ${mainActivity?.javaClass?.simpleName ?: "null"}")
            if (mainActivity == null) {
                Debug.printLog("###", "❌ Activity가 null입니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Activity context not available")
                result.put("status", "error")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2NoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            val hasLocationPermission = mainActivity.viewModel.locationManager?.hasLocationPermission() ?: false
            Debug.printLog("###", "🔐 위치 권한 상태: $hasLocationPermission")
            if (!hasLocationPermission) {
                Debug.printLog("###", "❌ 위치 권한이 없습니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Location permission required")
                result.put("status", "permission_denied")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2PermissionDeniedReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // 기본 간격 5초
            val interval = if (params.containsKey("interval")) {
                when (val value = params["interval"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull() ?: 5.0
                    else -> 5.0
                }
            } else {
                5.0
            }
            val exerciseNo = if (params.containsKey("exerciseNo")) {
                (params["exerciseNo"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val exerciseType = if (params.containsKey("exerciseType")) {
                (params["exerciseType"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val missionTime = if (params.containsKey("missionTime")) {
                when (val value = params["missionTime"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val missionValue = if (params.containsKey("missionValue")) {
                when (val value = params["missionValue"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val gender = if (params.containsKey("gender")) {
                (params["gender"] as? String)?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
            val weight = if (params.containsKey("weight")) {
                when (val value = params["weight"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val height = if (params.containsKey("height")) {
                when (val value = params["height"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            val challengeNo = (params["challengeNo"] as? String)?.takeIf { it.isNotEmpty() }
            
            Debug.printLog("###", "🔧 최종 파싱 결과:")
            Debug.printLog("###", "   interval: ${interval}초")
            Debug.printLog("###", "   exerciseNo: $exerciseNo")
            Debug.printLog("###", "   exerciseType: $exerciseType")
            Debug.printLog("###", "   missionTime: ${missionTime ?: 0}초")
            Debug.printLog("###", "   missionValue: ${missionValue ?: 0}m")
            Debug.printLog("###", "   challengeNo: $challengeNo")
            Debug.printLog("###", "   gender: $gender")
            Debug.printLog("###", "   weight: ${weight ?: 0}kg")
            Debug.printLog("###", "   height: ${height ?: 0}cm")
            
            if (exerciseNo.isNullOrEmpty()) {
                Debug.printLog("###", "❌ exerciseNo가 필수값입니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "exerciseNo is required")
                result.put("status", "parameter_missing")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2MissingNoReply(webView, callbackId, json) }
            } else if (exerciseType.isNullOrEmpty()) {
                Debug.printLog("###", "❌ exerciseType이 필수값입니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "exerciseType is required")
                result.put("status", "parameter_missing")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2MissingTypeReply(webView, callbackId, json) }
            } else if (exerciseType.lowercase() == "gps" && missionTime == null) {
                Debug.printLog("###", "❌ gps 타입일 때 missionTime이 필수값입니다")
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "missionTime is required when exerciseType is 'gps'")
                result.put("status", "parameter_missing")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2MissingTimeReply(webView, callbackId, json) }
            } else {
                Debug.printLog("###", "✅ 모든 조건 통과, LocationManager.startLocationTrackingV2() 호출 중...")
                Debug.printLog("###", "🔧 최종 전달 파라미터:")
                Debug.printLog("###", "   interval: ${interval}초")
                Debug.printLog("###", "   exerciseNo: '$exerciseNo'")
                Debug.printLog("###", "   exerciseType: '$exerciseType'")
                Debug.printLog("###", "   missionTime: $missionTime")
                Debug.printLog("###", "   missionValue: $missionValue")
                Debug.printLog("###", "   challengeNo: '$challengeNo'")
                Debug.printLog("###", "   gender: '$gender'")
                Debug.printLog("###", "   weight: $weight")
                Debug.printLog("###", "   height: $height")
                Debug.printLog("###", "   ⚠️ workoutType 제거됨 - 모든 로직이 running 기준으로 통일됨")
                try {
                    mainActivity.viewModel.locationManager?.startLocationTrackingV2(
                        interval, exerciseNo, exerciseType, missionTime, missionValue, challengeNo, gender, weight, height
                    )
                    Debug.printLog("###", "✅ LocationManager.startLocationTrackingV2() 호출 완료")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationManager.startLocationTrackingV2() 호출 실패: ${e.message}")
                    e.printStackTrace()
                }
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("message", "Background location tracking started (V2)")
                result.put("status", "tracking")
                val json = JSONObject.quote(result.toString())
                webView.post { trackingV2StartedReply(webView, callbackId, json) }
                Debug.printLog("###", "🎉 startLocationTrackingV2 핸들러 완료")
            }
            
            null // ** ASYNC - 콜백으로 응답
        }

        // Stop location tracking: { command: 'stopLocationTracking', params: { playTts: true|false } }
        WebAppInterfaceManager.registerHandler(webView, "stopLocationTracking") { params, callbackId ->
            Debug.printLog("###", "stopLocationTracking $params")
            val mainActivity = webView.context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Activity context not available")
                result.put("status", "error")
                val json = JSONObject.quote(result.toString())
                webView.post { stopTrackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            val playTts = params["playTts"] as? Boolean ?: false
            mainActivity.viewModel.locationManager?.stopLocationTracking(playTts)
            
            CoroutineScope(Dispatchers.IO).launch {
                onLocationTrackingStopped(mainActivity)
            }
            
            val result = JSONObject()
            result.put("resultCode", 0)
            result.put("message", "Location tracking stopped")
            result.put("status", "stopped")
            val json = JSONObject.quote(result.toString())
            webView.post { stopTrackingReply(webView, callbackId, json) }
            null
        }

        // Sync location tracking state: { command: 'syncLocationTracking', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "syncLocationTracking") { params, callbackId ->
            Debug.printLog("###", "syncLocationTracking $params")
            val mainActivity = webView.context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Activity context not available")
                result.put("error", "Context is not MainActivity")
                val json = JSONObject.quote(result.toString())
                webView.post { syncTrackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // 결과는 코루틴에서 콜백으로 응답
            CoroutineScope(Dispatchers.IO).launch {
                syncLocationTracking(mainActivity, webView, callbackId)
            }
            null
        }

        // Pause location tracking: { command: 'pauseLocationTracking', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "pauseLocationTracking") { params, callbackId ->
            Debug.printLog("###", "pauseLocationTracking $params")
            val mainActivity = webView.context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Activity context not available")
                result.put("status", "error")
                val json = JSONObject.quote(result.toString())
                webView.post { pauseTrackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            mainActivity.viewModel.locationManager?.pauseLocationTracking()
            
            val result = JSONObject()
            result.put("resultCode", 0)
            result.put("message", "Location tracking paused")
            result.put("status", "paused")
            val json = JSONObject.quote(result.toString())
            webView.post { pauseTrackingReply(webView, callbackId, json) }
            null
        }

        // Resume location tracking: { command: 'resumeLocationTracking', params: { missionTime } }
        WebAppInterfaceManager.registerHandler(webView, "resumeLocationTracking") { params, callbackId ->
            Debug.printLog("###", "resumeLocationTracking $params")
            val missionTime = if (params.containsKey("missionTime")) {
                when (val value = params["missionTime"]) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull()
                    else -> null
                }
            } else {
                null
            }
            Debug.printLog("###", "🔧 WebApp에서 받은 missionTime: ${missionTime ?: 0}초")
            
            val mainActivity = webView.context as? MainActivity
            if (mainActivity == null) {
                val result = JSONObject()
                result.put("resultCode", -1)
                result.put("message", "Activity context not available")
                result.put("status", "error")
                val json = JSONObject.quote(result.toString())
                webView.post { resumeTrackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            mainActivity.viewModel.locationManager?.resumeLocationTracking(missionTime)
            
            val result = JSONObject()
            result.put("resultCode", 0)
            result.put("message", "Location tracking resumed")
            result.put("status", "tracking")
            val json = JSONObject.quote(result.toString())
            webView.post { resumeTrackingReply(webView, callbackId, json) }
            null
        }

        // Check Samsung Health permission: { command: 'checkHealthPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "checkHealthPermission") { _, callbackId ->
            Debug.printLog("###", "checkHealthPermission called")
            healthDataStore = HealthDataService.getStore(webView.context)
            val exercisePermission = Permission.of(DataTypes.EXERCISE, AccessType.READ)
            val exerciseLocationPermission = Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
            val permissions = setOf(exercisePermission, exerciseLocationPermission)
            
            // 결과는 코루틴에서 콜백으로 응답
            GlobalScope.launch {
                checkHealthPermissions(permissions, exercisePermission, exerciseLocationPermission, webView, callbackId)
            }
            null
        }

        // Request Samsung Health permission: { command: 'requestHealthPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "requestHealthPermission") { _, callbackId ->
            Debug.printLog("###", "requestHealthPermission called")
            if (!isSamsungHealthAvailable(webView.context)) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Samsung Health를 사용할 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { healthUnavailableReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            val permissions = mutableSetOf(
                Permission.of(DataTypes.EXERCISE, AccessType.READ),
                Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ),
                Permission.of(DataTypes.STEPS, AccessType.READ),
                Permission.of(DataTypes.HEART_RATE, AccessType.READ)
            )
            
            healthPermissionCallback = { result ->
                val json = JSONObject.quote(result.toString())
                webView.post { healthPermissionReply(webView, callbackId, json) }
            }
            
            val mainActivity = webView.context as? MainActivity
            if (mainActivity != null) {
                requestSamsungHealthPermission(mainActivity, permissions)
            } else {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Activity context를 찾을 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { healthNoActivityReply(webView, callbackId, json) }
            }
            null
        }

        // Samsung Health records: { command: 'getHealthRecords', params: { type: 'step', startDate, endDate, workoutTypes: [] } }
        WebAppInterfaceManager.registerHandler(webView, "getHealthRecords") { params, callbackId ->
            Debug.printLog("###", "getHealthRecords called")
            if (!isSamsungHealthAvailable(webView.context)) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Samsung Health를 사용할 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { healthRecordsUnavailableReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            val type = params["type"] as? String ?: "step"
            val startDate = params["startDate"] as? String ?: ""
            val endDate = params["endDate"] as? String ?: ""
            val workoutTypes = (params["workoutTypes"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            Debug.printLog("###", "Health records request - type: $type, startDate: $startDate, endDate: $endDate, workoutTypes: $workoutTypes")
            
            (webView.context as? MainActivity)?.getHealthRecords(type, startDate, endDate, workoutTypes) { result ->
                val json = JSONObject.quote(result.toString())
                webView.post { healthRecordsReply(webView, callbackId, json) }
            }
            null
        }

        // Today's steps: { command: 'getStep', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getStep") { _, callbackId ->
            Debug.printLog("###", "getStep called")
            val context = webView.context
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
                ) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("steps", 0)
                    result.put("message", "신체 활동 권한이 필요합니다")
                    result.put("error", "설정에서 신체 활동 권한을 허용해주세요")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepPermissionReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                if (stepCounterManager == null) {
                    stepCounterManager = StepCounterManager.getInstance(context)
                    Debug.printLog("###", "StepCounterService initialized")
                }
                
                if (!stepCounterManager!!.isStepCounterAvailable()) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("steps", 0)
                    result.put("message", "걸음수 센서를 사용할 수 없습니다")
                    result.put("error", "기기에서 걸음수 센서를 지원하지 않습니다")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepUnavailableReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                if (!isStepCountingStarted) {
                    stepCounterManager!!.startStepCounting()
                    isStepCountingStarted = true
                    Debug.printLog("###", "걸음수 측정 시작")
                }
                
                val todaySteps = stepCounterManager!!.getTodaySteps()
                val result = JSONObject()
                result.put("result", 0)
                result.put("steps", todaySteps)
                result.put("message", "오늘 걸음 수 조회 성공")
                result.put("error", "")
                val json = JSONObject.quote(result.toString())
                webView.post { stepReply(webView, callbackId, json) }
            } catch (e: Exception) {
                Debug.printLog("###", "Error in getStep: ${e.message}")
                e.printStackTrace()
                val result = JSONObject()
                result.put("result", -1)
                result.put("steps", 0)
                result.put("message", "걸음수 조회에 실패했습니다")
                result.put("error", e.message ?: "알 수 없는 오류가 발생했습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { stepErrorReply(webView, callbackId, json) }
            }
            null
        }

        // Steps per day: { command: 'getStepByDays', params: { startDate: 'yyyy-MM-dd', endDate: 'yyyy-MM-dd' } }
        WebAppInterfaceManager.registerHandler(webView, "getStepByDays") { params, callbackId ->
            Debug.printLog("###", "getStepByDays called")
            Debug.printLog("###", "getStepByDays params: $params")
            val context = webView.context
            try {
                val startDate = params["startDate"] as? String
                val endDate = params["endDate"] as? String
                
                if (startDate.isNullOrEmpty() || endDate.isNullOrEmpty()) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("message", "시작날짜(startDate)와 종료날짜(endDate) 파라미터가 필요합니다")
                    result.put("error", "Missing startDate or endDate parameter")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepByDaysMissingDateReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
                ) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("message", "신체 활동 권한이 필요합니다")
                    result.put("error", "설정에서 신체 활동 권한을 허용해주세요")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepByDaysPermissionReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                if (stepCounterManager == null) {
                    stepCounterManager = StepCounterManager.getInstance(context)
                }
                
                if (!stepCounterManager!!.isStepCounterAvailable()) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("message", "걸음수 센서를 사용할 수 없습니다")
                    result.put("error", "기기에서 걸음수 센서를 지원하지 않습니다")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepByDaysUnavailableReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                
                // 날짜 형식 검증
                try {
                    dateFormat.parse(startDate)
                    dateFormat.parse(endDate)
                } catch (e: Exception) {
                    val result = JSONObject()
                    result.put("result", -1)
                    result.put("message", "날짜 형식이 올바르지 않습니다. yyyy-MM-dd 형식으로 입력해주세요")
                    result.put("error", "Invalid date format")
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepByDaysInvalidDateReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                Debug.printLog("###", "Querying step data from $startDate to $endDate")
                dateFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                val start = dateFormat.parse(startDate)!!
                val end = dateFormat.parse(endDate)!!
                
                // 기간 내 모든 날짜 목록
                val calendar = Calendar.getInstance()
                calendar.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                calendar.time = start
                val dates = mutableListOf<String>()
                while (!calendar.time.after(end)) {
                    dates.add(dateFormat.format(calendar.time))
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                Debug.printLog("###", "Total dates in range: ${dates.size}")
                
                val stepsByDate = stepCounterManager!!.getStepsByDateRange(startDate, endDate).associate {
                    it["date"].toString() to ((it["steps"] as? Int) ?: 0)
                }
                
                // 데이터가 없는 날짜는 0으로 채움
                val data = JSONArray()
                for (date in dates) {
                    val steps = stepsByDate[date] ?: 0
                    val item = JSONObject()
                    item.put("date", date)
                    item.put("steps", steps)
                    data.put(item)
                    Debug.printLog("###", "Date: $date, Steps: $steps")
                }
                
                val result = JSONObject()
                result.put("result", 0)
                result.put("message", "기간별 걸음 수 조회 성공")
                result.put("data", data)
                Debug.printLog("###", "Sending response with ${dates.size} days of data (${stepsByDate.size} with actual data)")
                val json = JSONObject.quote(result.toString())
                webView.post { stepByDaysReply(webView, callbackId, json) }
            } catch (e: Exception) {
                Debug.printLog("###", "Error in getStepByDay: ${e.message}")
                e.printStackTrace()
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "기간별 걸음 수 조회에 실패했습니다")
                result.put("error", e.message ?: "알 수 없는 오류가 발생했습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { stepByDaysErrorReply(webView, callbackId, json) }
            }
            null
        }

        // Request step counter permission: { command: 'requestStepCounterPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "requestStepCounterPermission") { _, callbackId ->
            Debug.printLog("###", "requestStepCounterPermission called")
            val context = webView.context
            if (context !is Activity) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "액티비티 컨텍스트를 사용할 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { stepPermissionNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                    val result = JSONObject()
                    result.put("result", 0)
                    result.put("message", "권한이 이미 허용되었습니다")
                    result.put("granted", true)
                    val json = JSONObject.quote(result.toString())
                    webView.post { stepPermissionGrantedReply(webView, callbackId, json) }
                } else {
                    (context as? MainActivity)?.let { activity ->
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                            1002
                        )
                        val result = JSONObject()
                        result.put("result", 0)
                        result.put("message", "권한 요청을 전송했습니다")
                        result.put("granted", false)
                        val json = JSONObject.quote(result.toString())
                        webView.post { stepPermissionRequestedReply(webView, callbackId, json) }
                    }
                }
            } else {
                val result = JSONObject()
                result.put("result", 0)
                result.put("message", "이 안드로이드 버전에서는 권한이 필요하지 않습니다")
                result.put("granted", true)
                val json = JSONObject.quote(result.toString())
                webView.post { stepPermissionNotRequiredReply(webView, callbackId, json) }
            }
            null
        }

        // Request activity recognition permission: { command: 'requestActivityRecognitionPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "requestActivityRecognitionPermission") { _, callbackId ->
            Debug.printLog("###", "requestActivityRecognitionPermission called")
            val context = webView.context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
                Debug.printLog("###", "ACTIVITY_RECOGNITION permission check - hasPermission: $hasPermission")
                if (hasPermission) {
                    val result = JSONObject()
                    result.put("resultCode", 0)
                    result.put("status", "granted")
                    result.put("message", "success")
                    val json = JSONObject.quote(result.toString())
                    webView.post { activityRecognitionGrantedReply(webView, callbackId, json) }
                } else {
                    Debug.printLog("###", "Requesting ACTIVITY_RECOGNITION permission")
                    val activity = context as Activity
                    Debug.printLog("###", "shouldShowRequestPermissionRationale: ${ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)}")
                    
                    // 사용자 응답은 권한 결과에서 콜백으로 전달
                    activityRecognitionPermissionCallback = { result ->
                        val json = JSONObject.quote(result.toString())
                        webView.post { activityRecognitionReply(webView, callbackId, json) }
                    }
                    
                    try {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                            1003
                        )
                        Debug.printLog("###", "ActivityCompat.requestPermissions called - waiting for user response")
                    } catch (e: Exception) {
                        Debug.printLog("###", "Error requesting ACTIVITY_RECOGNITION permission: ${e.message}")
                        val result = JSONObject()
                        result.put("resultCode", -1)
                        result.put("status", "error")
                        result.put("message", "fail")
                        activityRecognitionPermissionCallback?.invoke(result)
                        activityRecognitionPermissionCallback = null
                    }
                }
            } else {
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("status", "granted")
                result.put("message", "success")
                val json = JSONObject.quote(result.toString())
                webView.post { activityRecognitionNotRequiredReply(webView, callbackId, json) }
                Debug.printLog("###", "Android version ${Build.VERSION.SDK_INT} - ACTIVITY_RECOGNITION permission not required")
            }
            null
        }

        // Save a base64 image to the gallery: { command: 'saveBase64Image', params: { base64: 'data:image/jpeg;base64,...', fileName: 'image.jpg' } }
        WebAppInterfaceManager.registerHandler(webView, "saveBase64Image") { params, callbackId ->
            Debug.printLog("###", "saveBase64Image $params")
            val base64 = params["base64"] as? String ?: ""
            val fileName = params["fileName"] as? String ?: "image_${System.currentTimeMillis()}.jpg"
            val activity = webView.context as? Activity
            
            if (activity == null) {
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Context is not Activity")
                val json = JSONObject.quote(result.toString())
                webView.post { saveImageNotActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            if (base64.isEmpty()) {
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Base64 string is empty")
                val json = JSONObject.quote(result.toString())
                webView.post { saveImageEmptyReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            try {
                // data URL 접두어(data:...;base64,)가 있으면 제거
                val bytes = Base64.decode(
                    if (base64.contains(",")) base64.split(",").last() else base64,
                    Base64.DEFAULT
                )
                
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }
                
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                if (uri == null) {
                    val result = JSONObject()
                    result.put("result", false)
                    result.put("code", "FAILED")
                    result.put("message", "Failed to create media store entry")
                    val json = JSONObject.quote(result.toString())
                    webView.post { saveImageEntryFailedReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                
                resolver.openOutputStream(uri)?.use { stream ->
                    stream.write(bytes)
                    stream.flush()
                }
                
                val result = JSONObject()
                result.put("result", true)
                result.put("code", "SUCCESS")
                result.put("message", "Image saved successfully")
                result.put("uri", uri.toString())
                result.put("fileName", fileName)
                val json = JSONObject.quote(result.toString())
                webView.post { saveImageReply(webView, callbackId, json) }
            } catch (e: Exception) {
                Debug.printLog("###", "Error saving base64 image: ${e.message}")
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Error saving image: ${e.message}")
                val json = JSONObject.quote(result.toString())
                webView.post { saveImageErrorReply(webView, callbackId, json) }
            }
            null
        }
    }

    private var isStepCountingStarted = false

    
}
