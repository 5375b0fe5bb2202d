/*
 * Bridges named commands from a WebView page to native Android work: each registered handler reads
 * a params map and either returns a String at once or returns null and later runs
 * callback(quotedJson) in the page through a posted reply helper. Sign-in, health and
 * activity-recognition flows park the page's answer in single object fields, which result methods
 * such as handleGoogleSignInResult invoke later. Stopping or syncing location tracking reads
 * stored rows per exerciseNo, builds JSON, zips it, PUTs it to a presigned URL and deletes the
 * rows only after that upload succeeds. Handlers exist only once registerDefaultHandlers or
 * addHealthKitTestHandlers has run for that WebView.
 */
package com.pelrerio.platform.impl

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.dortalor.basic2.lib.WebAppInterfaceManager
import com.dortalor.basic2.utils.CommonUtils
import com.dortalor.basic2.utils.Debug
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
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
import com.kakao.sdk.share.model.SharingResult
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import com.pelrerio.platform.service.FcmMessagingService
import com.pelrerio.platform.MainActivity
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.service.StepCounterManager
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.utils.ToastUtils
import com.pelrerio.platform.worker.HealthKitBackgroundSyncWorker
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Registers the default WebView command handlers (toast, haptics, clipboard, SMS, device info,
// navigation, sign-in flows, sharing, permissions, location tracking, health data, steps and image saving).
object WebAppCommandsManager {
    // 카카오 Callback
    private var kakaoSignInCallback: ((JSONObject) -> Unit)? = null

    /**
     * Shared Gson instance. The getDeviceInfo payload, the upload document built by
     * createJsonFromLocationData and the presigned URL parsing in fetchPresignedUrl all use it,
     * which is why it is internal rather than private.
     */
    internal val gson = Gson()
    /**
     * Passed to startActivityForResult by the loginGoogle handler. The result delivered under this
     * code holds the Intent that handleGoogleSignInResult reads, so both sides must agree on this
     * one constant.
     */
    const val RC_SIGN_IN = 9001 // Activity result code
    private const val REQUEST_CODE_PERMISSION = 1
    // Google Sign-In Client

    private var googleSignInClient: GoogleSignInClient? = null
    // Firebase Auth 인스턴스
    private val firebaseAuth = FirebaseAuth.getInstance()
    // Callback storage
    private var googleSignInCallback: ((JSONObject) -> Unit)? = null
    /**
     * Internal so that the nested NaverLoginCallback and NaverProfileLoginCallback classes can
     * reach it. There is only one slot, so a second loginNaver call replaces the first page
     * callback, and any late result from the earlier attempt is then delivered to the newer
     * callback id.
     */
    internal var naverSignInCallback: ((JSONObject) -> Unit)? = null
    /**
     * Set by the loginApple handler and invoked from the Firebase task listeners. Like the other
     * callback slots it holds only the latest request, so overlapping calls answer the most recent
     * page callback.
     */
    private var appleSignInCallback: ((JSONObject) -> Unit)? = null
    /**
     * Set by requestHealthPermission just before the permission request starts, then invoked once
     * and cleared by handleHealthPermissionResult.
     */
    private var healthPermissionCallback: ((JSONObject) -> Unit)? = null
    /**
     * Set by requestActivityRecognitionPermission only when a runtime request is actually made;
     * handleActivityRecognitionPermissionResult, or the request's own catch block, invokes it and
     * clears it.
     */
    private var activityRecognitionPermissionCallback: ((JSONObject) -> Unit)? = null

    // Samsung Health
    private var healthDataService: HealthDataService? = null
    /**
     * Null until the checkHealthPermission handler stores a store here. checkHealthPermissions
     * reads this field and replies with result -1 while it is still null.
     */
    internal var healthDataStore: HealthDataStore? = null

    // 걸음수 측정
    private var stepCounterManager: StepCounterManager? = null

    /**
     * Binds every default command name to a handler for this one WebView. A handler's String
     * return value is its direct answer; null means the answer, if there is one, is posted later
     * to the JavaScript function whose name arrives as the second lambda argument. What happens
     * when the same names are registered twice for one WebView is decided by
     * WebAppInterfaceManager.
     */
    fun registerDefaultHandlers(webView: WebView) {
        // Show a toast from JS: { command: 'showToast', params: { message: '...', /* position: 'top'|'bottom' */ } }
        WebAppInterfaceManager.registerHandler(webView, "showToast") { params, _ ->
            Debug.printLog("###", "showToast $params")
            // A missing or non-string message shows the fallback text instead of failing the
            // command.
            val message = params["message"] as? String ?: "No message"
            val position = (params["position"] as? String)?.lowercase()
            // The position is lowercased first, so "TOP" and "Top" also count as top; any other
            // value, including a missing one, shows the toast at the bottom.
            val isTop = position == "top"
            (webView.context as? Activity)?.let { activity ->
                activity.runOnUiThread {
                    // runOnUiThread runs the toast on the main thread. When the handler is called
                    // from another thread, it returns its text before the toast is actually shown.
                    ToastUtils.showCustomToast(activity, message, top = isTop)
                }
            } ?: run {
                // This labelled return leaves the whole handler, not just the run block, so a
                // non-Activity context answers with this text instead of "Toast shown".
                return@registerHandler "Context is not Activity"
            }
            "Toast shown: $message"
        }

        // Haptic feedback from JS: { command: 'haptic', params: { intensity: 'light'|'medium'|'heavy' } }
        WebAppInterfaceManager.registerHandler(webView, "haptic") { params, _ ->
            Debug.printLog("###", "haptic $params")
            // Defaults to medium when intensity is missing or not a string; unknown strings also
            // end in the medium branch below.
            val intensity = params["intensity"] as? String ?: "medium"
            (webView.context as? Activity)?.let { activity ->
                activity.runOnUiThread {
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // Durations are in milliseconds and amplitudes use the 1 to 255 scale: light
                    // is 50 ms at 85, heavy is 200 ms at 255, and anything else, such as "strong",
                    // is 100 ms at 170.
                    val effect = when (intensity.lowercase()) {
                        "light" -> VibrationEffect.createOneShot(50, 85)
                        "heavy" -> VibrationEffect.createOneShot(200, 255)
                        else -> VibrationEffect.createOneShot(100, 170) // medium default
                    }
                    // A device without a vibrator does nothing here, yet the page still gets
                    // "Haptic feedback triggered", because the handler returns before this
                    // runnable runs.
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
            // A missing msg copies an empty string, so the clipboard is still overwritten.
            val msg = params["msg"] as? String ?: ""
            val context = webView.context
            
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The label "clip" is only the clip's description; the copied text itself is msg.
            val clip = ClipData.newPlainText("clip", msg)
            clipboard.setPrimaryClip(clip)
            
            val result = org.json.JSONObject()
            // The reply is built only after setPrimaryClip returns; an exception there would leave
            // the handler before any reply is posted.
            result.put("result", true)
            result.put("code", "SUCCESS")
            // quote turns the JSON text into a JavaScript string literal, so the page callback
            // receives a string and must parse it itself to get an object.
            val json = JSONObject.quote(result.toString())
            // Posting moves evaluateJavascript onto the WebView's own thread; the handler has
            // already returned null by the time the reply runs.
            webView.post { clipboardReply(webView, callback, json) }
            
            null // ASYNC - 콜백으로 응답
        }

        // SMS message from JS: { command: 'sms', params: { body: 'message text', url: 'https://...' } }
        WebAppInterfaceManager.registerHandler(webView, "sms") { params, callback ->
            Debug.printLog("###", "sms $params")
            // Without a body the fixed Korean sample text is sent. url defaults to empty, which
            // the message builder below then skips.
            val body = params["body"] as? String ?: "테스트 공유입니다"
            val url = params["url"] as? String ?: ""
            val context = webView.context
            
            // Starting the messaging app goes through Activity.runOnUiThread and startActivity, so
            // any other context gets a FAILED reply at once and nothing is launched.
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
                    // The url is appended after a single space only when present. For example,
                    // body "Hi" with url "x.y" gives "Hi x.y", while body "Hi" alone stays "Hi".
                    append(body)
                    if (url.isNotEmpty()) {
                        append(" ")
                        append(url)
                    }
                }
                
                // ACTION_SENDTO with a bare "smsto:" URI opens a messaging app with no recipient
                // filled in; the text travels in the sms_body extra.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("smsto:")
                    putExtra("sms_body", message)
                }
                
                // resolveActivity returns null when no installed app handles the intent, and the
                // page then gets NOT_SUPPORTED instead of an exception.
                if (intent.resolveActivity(context.packageManager) != null) {
                    // The launch runs later on the main thread, so its failures are caught by the
                    // inner try and answered with FAILED. SUCCESS only means the app was opened,
                    // not that a message was sent.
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
                // Only errors raised while building the intent or looking for a handler reach this
                // catch; launch errors happen later inside the runnable above.
                Debug.printLog("###", "Error in SMS function: ${e.message}")
                val result = org.json.JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                val json = JSONObject.quote(result.toString())
                webView.post { smsErrorReply(webView, callback, json) }
            }
            
            // Every path above posts exactly one reply of its own, so null is returned here and no
            // direct answer is given.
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
            // Each version lookup catches its own exception, so a failed package lookup yields
            // empty strings while the rest of the payload is still sent.
            val appVersionName = try {
                packageManager.getPackageInfo(pkgName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
            val appVersionCode = try {
                val info = packageManager.getPackageInfo(pkgName, 0)
                // From API 28 longVersionCode is read, which also carries the high version bits;
                // older releases use the int versionCode. Both are sent as strings, e.g. "42".
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    info.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toString()
                }
            } catch (_: Exception) { "" }
            // ANDROID_ID is a 64-bit hex string that, from Android 8, also differs by signing key
            // and user. getPushToken reads the same value for its deviceId field, so both commands
            // report one id.
            val deviceId = android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            // Unlike most handlers this one answers directly: the Gson text is returned as the
            // handler's String result rather than quoted and posted to a callback.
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
                    // Tracking is told to stop before finishAffinity, while the activity and its
                    // view model are still alive to receive the call.
                    mainActivity?.viewModel?.locationManager?.stopLocationTracking()
                    Debug.printLog("###", "Location tracking stopped before app termination")
                    
                    // finishAffinity finishes this activity and every activity below it in the
                    // task that shares its affinity. The handler has already returned "App
                    // Terminated" when this runs.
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
            // Only a Double value is read; a missing value or any other type, such as an Int or
            // the string "1", falls back to 0, the gallery path.
            val method = (params["method"] as? Double)?.toInt() ?: 0
            (webView.context as? MainActivity)?.let { activity ->
                activity.runOnUiThread {
                    val vm = (webView.context as? MainActivity)?.viewModel
                    vm?.let {
                        // The callback id is stored before the request flag is raised, so whatever
                        // reacts to the flag can already find the id it must answer.
                        it.imageUploadCallback.value = callbackId
                        // Method 0 asks for the gallery and 1 for the camera. Any other number
                        // only logs; the callback id has been stored, but no upload is requested.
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
            // Only a Double is read; without one the limit defaults to a single image.
            val maxCount = (params["maxCount"] as? Double)?.toInt() ?: 1
            
            // Zero or negative limits are refused before the activity is touched, with success
            // false and cancelled true.
            if (maxCount <= 0) {
                callbackId?.let { cb -> 
                    webView.post { 
                        // takePhotosReply wraps its argument in single quotes itself, so this
                        // literal is passed unquoted. It holds only double quotes, which keep the
                        // JavaScript string intact.
                        takePhotosReply(webView, cb, """{"success":false,"message":"maxCount must be greater than 0","cancelled":true}""") 
                    }
                }
                return@registerHandler null
            }
            
            (webView.context as? MainActivity)?.let { activity ->
                activity.runOnUiThread {
                    val vm = (webView.context as? MainActivity)?.viewModel
                    vm?.let {
                        // As in takePhoto, the callback and the limit are set before the request
                        // flag, so the observer sees a complete request.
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
            // Only a Double is read, so a missing or non-numeric type becomes 0 and opens App
            // Info.
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context
            // Type 1 opens the notification page only on Android 13 or later. On older releases
            // type 1 falls back to App Info, like every other type.
            val intent = if (type == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Open this app's notification settings (Android 13+)
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    // EXTRA_APP_PACKAGE names whose notification page the settings screen shows,
                    // here this app's own.
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                }
            } else {
                // Fallback: open App Info where Permissions are listed
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // A "package:" URI followed by this app's package name selects this app's
                    // details page.
                    data = android.net.Uri.fromParts("package", context.packageName, null)
                }
            }
            try { 
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the WebView's context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                // A failure is only printed; the handler returns null either way and never calls a
                // page callback.
                e.printStackTrace()
            }
            null
        }

        // Get push token: { command: 'getPushToken', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getPushToken") { _, callbackId ->
            Debug.printLog("###", "getPushToken called")
            // ANDROID_ID is read up front and passed along, so the reply carries it even when
            // fetching the token fails.
            val deviceId = android.provider.Settings.Secure.getString(
                webView.context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )

            // The token fetch answers through this lambda with a token or an exception;
            // pushTokenReply builds the JSON and posts the JavaScript call itself, so this handler
            // has nothing left to post.
            FcmMessagingService.getPushToken(webView.context) { pushToken, error ->
                pushTokenReply(webView, deviceId, callbackId, pushToken, error)
            }
            null // ASYNC - 콜백으로 응답
        }

        // Get permission status: { command: 'getPermissionStatus', params: { type: 1 /* 알림 권한 */ | 2 /* 카메라 권한 */ } }
        WebAppInterfaceManager.registerHandler(webView, "getPermissionStatus") { params, callbackId ->
            Debug.printLog("###", "getPermissionStatus $params")
            // Only a Double is read; anything else becomes 0 and is reported as an unknown
            // permission.
            val type = (params["type"] as? Double)?.toInt() ?: 0
            val context = webView.context
            val result = org.json.JSONObject()
            when (type) {
                1 -> {
                    // From Android 13 notifications need the POST_NOTIFICATIONS runtime
                    // permission. Before that there is no such permission, so the app's
                    // notification switch is reported instead.
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                    } else {
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    }
                    
                    // For Android 13+, requestable follows the permission rationale once it was asked for
                    val shouldShowPermissionRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context is Activity) {
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after the user chose not to be asked again, so the stored
                        // "already requested" flag tells them apart: never asked gives true, asked
                        // and then blocked gives false.
                        !PreferenceUtils.hasRequestedNotification(context) || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below Android 13, or without an Activity, requestable is always true for
                        // notifications.
                        true
                    }
                    
                    result.put("permission", "notification")
                    result.put("granted", granted)
                    result.put("requestable", shouldShowPermissionRequest)
                }
                2 -> {
                    // Camera status is read the same way on every Android version.
                    val granted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    
                    // For camera, check if we should show permission request
                    val shouldShowPermissionRequest = if (context is Activity) {
                        // The same two-part test as for notifications. Without an Activity the
                        // rationale cannot be checked, so requestable is false here, unlike the
                        // notification branch, which reports true.
                        !PreferenceUtils.hasRequestedCamera(context) || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)
                    } else {
                        false
                    }
                    
                    result.put("permission", "camera")
                    result.put("granted", granted)
                    result.put("requestable", shouldShowPermissionRequest)
                }
                else -> {
                    // Types other than 1 and 2 report permission "unknown", neither granted nor
                    // requestable.
                    result.put("permission", "unknown")
                    result.put("granted", false)
                    result.put("requestable", false)
                }
            }
            // Every branch fills the same three keys, so the page can read permission, granted and
            // requestable without checking which type it asked for.
            val json = JSONObject.quote(result.toString())
            // ** ASYNC 응답
            webView.post { permissionStatusReply(webView, callbackId, json) }
            null
        }

        // Store string: { command: 'setValue', params: { key: 'k', value: 'v' } }
        WebAppInterfaceManager.registerHandler(webView, "setValue") { params, _ ->
            Debug.printLog("###", "setValue $params")
            // A missing or non-string key answers directly with this error text and stores
            // nothing.
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            // A missing value is stored as an empty string; it does not remove the key.
            val value = params["value"] as? String ?: ""
            
            PreferenceUtils.setWebKeyValue(webView.context, key, value)
            "Stored key=$key"
        }

        // Retrieve string: { command: 'getValue', params: { key: 'k' } }
        WebAppInterfaceManager.registerHandler(webView, "getValue") { params, callbackId ->
            Debug.printLog("###", "getValue $params")
            val key = params["key"] as? String ?: return@registerHandler "Missing key"
            // The stored value may be null, and JSONObject.put with a null value drops the key, so
            // the reply then carries only "key" and no "value".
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
            // The dialog is driven by the view model flags; this handler answers nothing to the
            // page. The message is written before the flag is queued, so the dialog finds the new
            // text when it opens.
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
            // Same flow as the optional update, using the mandatory flag and its own message.
            null
        }

        // Move to app store: { command: 'moveToAppStore', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "moveToAppStore") { params, _ ->
            Debug.printLog("###", "moveToAppStore $params")
            // Without an Activity context nothing happens and the handler answers null.
            val activity = webView.context as? Activity ?: return@registerHandler null
            activity.runOnUiThread {
                val pkg = activity.packageName
                // The store link is built from this app's own package name, so the store opens
                // this app's listing.
                CommonUtils.installApp(activity, "market://details?id=$pkg")
            }
        }

        // Open external browser: { command: 'openExternalBrowser', params: { url: 'https://...' } }
        WebAppInterfaceManager.registerHandler(webView, "openExternalBrowser") { params, _ ->
            Debug.printLog("###", "openExternalBrowser $params")
            val context = webView.context
            val url = params["url"] as? String
            // A blank or missing url answers directly with this error text; no intent is built.
            if (url.isNullOrBlank()) {
                Debug.printLog("###", "openExternalBrowser: Missing or empty URL parameter")
                return@registerHandler "Missing or empty URL parameter"
            }
            try {
                // Uri.parse does not validate the text, so a malformed url fails only later, when
                // no app can open it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // Use runOnUiThread to ensure proper execution on main thread
                (context as? Activity)?.runOnUiThread {
                    // This runnable is queued on the main thread only when the context is an
                    // Activity; for any other context the safe call skips the launch entirely, yet
                    // the handler still returns null below.
                    try {
                        context.startActivity(intent)
                        Debug.printLog("###", "openExternalBrowser: Successfully opened URL: $url")
                    } catch (e: ActivityNotFoundException) {
                        Debug.printLog("###", "openExternalBrowser: No app found to handle URL: $url")
                    }
                }
                
                // null is returned as soon as the launch is queued, before it runs, so a missing
                // browser is only logged inside the runnable and the page never learns whether a
                // browser opened.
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
                // Version lookups work as in getDeviceInfo: any lookup failure becomes an empty
                // string rather than an error reply.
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
            // The page gets version and code as strings, for example version "1.2.0" and code
            // "42".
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
                // This early failure reply uses resultCode and has no type key, unlike the reply
                // sent by the stored sign-in callback below, which uses result and type "kakao".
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
                // Logout is requested first so that a fresh login follows. Its outcome arrives in
                // this callback and is only logged; the login below does not wait for it.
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
                // The check decides the path below: login through the installed app when it is
                // available, otherwise account login in a browser.
                Debug.printLog("###", "KakaoTalk app installed: $isKakaoTalkNeeded")
                
                // 콜백 설정
                kakaoSignInCallback = { resultJson ->
                    val resultCode = resultJson.optInt("resultCode", -1)
                    
                    if (resultCode == 0) {
                        // This runs inside the stored callback, where resultCode 0 means success.
                        // The page reply renames resultCode to result and adds type "kakao", so
                        // Kakao answers share the shape of the Naver, Google and Apple flows.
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
                        // Shared by account login and by the app login's fallback: any error
                        // becomes a resultCode -1 object that goes through the same stored
                        // callback.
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
                                // A login can succeed while the profile request fails; the page
                                // then still sees a failed sign-in, with empty id and email.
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
                                
                                // The numeric member id is sent as a string. Email is empty when
                                // the account data or its email is missing.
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
                
                // Exactly one login path starts here, and every path ends in kakaoSignInCallback.
                if (isKakaoTalkNeeded) {
                    // 카카오톡으로 로그인
                    Debug.printLog("###", "Starting Kakao login via KakaoTalk app")
                    // App login comes first. If it fails for any reason other than a user cancel,
                    // account login is tried next.
                    UserApiClient.instance.loginWithKakaoTalk(context) { token, error ->
                        if (error != null) {
                            Log.e("TEST", "카카오톡으로 로그인 실패", error)
                            
                            // 사용자가 로그인을 취소한 경우
                            if (error is ClientError && 
                                error.reason == ClientErrorCause.Cancelled) {
                                
                                // A user cancel ends the flow with a failure object and does not
                                // fall back to account login.
                                val cancelResult = JSONObject()
                                cancelResult.put("resultCode", -1)
                                cancelResult.put("message", "사용자가 로그인을 취소했습니다")
                                cancelResult.put("id", "")
                                cancelResult.put("email", "")
                                
                                kakaoSignInCallback?.invoke(cancelResult)
                            } else {
                                // 그 외 오류: 카카오계정으로 로그인 시도
                                Debug.printLog("###", "KakaoTalk login failed, fallback to KakaoAccount login")
                                // Any other app login error falls back to account login, which
                                // answers through the same kakaoCallback.
                                UserApiClient.instance.loginWithKakaoAccount(context, callback = kakaoCallback)
                            }
                        } else if (token != null) {
                            Log.i("TEST", "카카오톡으로 로그인 성공")
                            // A token from the app path still needs the profile request, so it
                            // goes through kakaoCallback as a success.
                            kakaoCallback(token, null)
                        }
                    }
                } else {
                    // 카카오계정으로 로그인
                    Debug.printLog("###", "Starting Kakao login via web browser")
                    // Without the app, account login runs in a browser, and its result also goes
                    // through kakaoCallback.
                    UserApiClient.instance.loginWithKakaoAccount(context, callback = kakaoCallback)
                }
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                Debug.printLog("###", "Error starting Kakao Sign-In: ${e.message}")
                // Like the early failure, this reply has resultCode but no type key.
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
                // Same early failure shape as the Kakao handler: resultCode, id and email, with no
                // type.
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
                        // This runs inside the stored callback. The Naver callback classes put the
                        // code under "result", not "resultCode" as Kakao does, so that key is
                        // read; the page reply keeps result and adds type "naver".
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
                    // Logout clears any token the SDK still holds, so authenticate below starts a
                    // new login.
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
                    // The outcome arrives later through NaverLoginCallback, which fetches the
                    // profile and finally invokes naverSignInCallback.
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
                // This error reply already has the page's final shape, result plus type "naver",
                // unlike the early non-Activity reply above.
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
                // This Google failure reply already uses result and type, unlike the Kakao and
                // Naver non-Activity replies.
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
                // Signing out a client built with the default options clears the cached account,
                // so the account chooser appears again. The sign-out task is not awaited.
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
                        // When data is missing, put receives null and drops the key, so the page
                        // then sees result 0 with neither id nor email.
                        googleResult.put("id", data?.optString("id", ""))
                        googleResult.put("email", data?.optString("email", ""))
                    } else {
                        // 실패한 경우 빈 값
                        googleResult.put("id", "")
                        // Failure replies always carry empty id and email; details such as
                        // statusCode stay in the native result and are not forwarded to the page.
                        googleResult.put("email", "")
                    }
                    
                    val json = JSONObject.quote(googleResult.toString())
                    webView.post { googleSignInReply(webView, callbackId, json) }
                }
                
                // Sign-In Intent 시작
                val signInIntent = googleSignInClient?.signInIntent
                // The account comes back through the activity result for RC_SIGN_IN;
                // handleGoogleSignInResult then invokes googleSignInCallback above.
                context.startActivityForResult(signInIntent, RC_SIGN_IN)
                
                null // ASYNC - 콜백으로 응답
            } catch (e: Exception) {
                // Errors while building the client or starting the chooser are answered at once
                // with result -1.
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
            // Missing share fields fall back to fixed sample title, description, image and link
            // values.
            val title = params["title"] as? String ?: "공유 테스트"
            val description = params["description"] as? String ?: "공유하기를 테스트합니다."
            val imageUrl = params["image_url"] as? String ?: "https://mud-kage.kakao.com/dn/Q2iNx/btqgeRgV54P/VLdBs9cvyn8BJXB3o7N8UK/kakaolink40_original.png"
            val url = params["url"] as? String ?: "https://m.dev.webapp.example"
            
            val context = webView.context
            
            // WebView context를 Activity로 캐스팅
            if (context !is Activity) {
                // Non-Activity contexts fail before any Kakao call, with result false, code FAILED
                // and a message.
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Context is not Activity")
                val json = JSONObject.quote(result.toString())
                webView.post { shareKakaoNotActivity(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // The template arguments are plain strings keyed by name; none of them is null,
            // because every field has a default above.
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
                        shareKakaoDone(webView, context, callbackId, sharingResult, error)
                    }
                } else {
                    // 카카오톡 미설치: 웹 공유 사용
                    val sharerUrl = WebSharerClient.instance.makeCustomUrl(templateId, templateArgs)
                    
                    // CustomTabs로 웹 공유 실행
                    try {
                        // This web path runs only when sharing through the app is not available.
                        // No reply is posted on it; the page callback is answered only by
                        // shareKakaoDone on the app path or by the catch below.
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
                // Any exception from the availability check, from building the sharer link or from
                // the share call is answered with result false and code FAILED.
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
            // All text fields default to empty, and mimeType defaults to text/plain.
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
                    // Title, text and url are joined with blank lines only between the parts that
                    // exist. For example, title "T" and url "U" with no text give "T\n\nU".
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
                    // With all three fields empty there is nothing to share, so the page gets
                    // resultCode -1 and no chooser opens.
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
                        // The title also goes in as EXTRA_SUBJECT for apps that show a subject,
                        // while it still leads EXTRA_TEXT.
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    // The page's type is used as given; the content itself is always text in
                    // EXTRA_TEXT, whatever the type says.
                    type = mimeType
                }
                
                // createChooser로 사용자 선택 화면 표시, runOnUiThread로 즉시 실행
                val chooserIntent = Intent.createChooser(shareIntent, "공유하기")
                
                // UI 스레드에서 즉시 실행
                context.runOnUiThread {
                    try {
                        // resultCode 0 only means the chooser opened; the user's choice, and
                        // whether anything was shared, are not reported.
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
                // Errors while building the intents reach this outer catch; launch errors are
                // caught inside the runnable above.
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
                // The early failure uses resultCode with no type key, as in the Kakao handler.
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
                    // The Firebase sign-out runs first, so the provider flow starts without a
                    // signed-in user; a failure here is only logged.
                    firebaseAuth.signOut()
                    Debug.printLog("###", "Previous Firebase login session cleared")
                } catch (e: Exception) {
                    Debug.printLog("###", "Error clearing previous Firebase session: ${e.message}")
                }
                
                // Apple 로그인 시작 (Firebase 사용)
                Debug.printLog("###", "Starting Apple login via Firebase")
                // The stored callback turns resultCode into the page's result key and adds type
                // "apple". The name placed in the native result is not forwarded, so the page
                // receives only id and email.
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
                
                // startActivityForSignInWithProvider opens the provider's web flow and returns a
                // Task; exactly one of the two listeners below answers it.
                val pending = firebaseAuth.startActivityForSignInWithProvider(context, provider)
                    pending.addOnSuccessListener { authResult ->
                        Log.i("TEST", "Firebase Apple 로그인 성공")
                        
                        // authResult.user can be null, and that case is reported as a failure with
                        // the message in the else branch.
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
                            // The Firebase user uid is sent as the id. Email may be empty when the
                            // provider shares none.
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
                        
                        // Known Firebase error codes get Korean messages for the user; other codes
                        // and non-Firebase exceptions carry the exception message.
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
                // Synchronous failures while starting the flow are answered at once through
                // appleStartFailed, not through the stored callback.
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
            // This handler needs MainActivity itself, not just any Activity, because the request
            // goes through its requestPermission method.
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
            
            // type may arrive as any Number or as a numeric String: 2, 2.0 and "2" all become 2,
            // and anything else becomes 0, the unknown branch.
            Debug.printLog("###", "권한 요청 타입: $permissionType")
            
            // For types 1 to 3 the callback id is handed to MainActivity.requestPermission and
            // this handler posts nothing itself; the answer comes from that method.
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
                    // Unknown types are answered at once with status error and the received type
                    // in the message.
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
            
            // Only fine location is checked, so a device granting just coarse location goes down
            // the request path.
            if (isLocationPermissionGranted) {
                // 이미 권한이 있는 경우 즉시 응답
                val result = JSONObject()
                result.put("resultCode", 0)
                result.put("status", "granted")
                result.put("message", "Location permission granted")
                val json = JSONObject.quote(result.toString())
                // When already granted the page is answered at once and no dialog is shown;
                // otherwise MainActivity.requestLocationPermission owns the reply.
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
            
            // A missing location manager counts the same as a denied permission.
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
            // exerciseNo is kept only as a non-empty String; a number or an empty string becomes
            // null. It is optional here, unlike in the V2 handler.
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
            // Numeric fields accept a Number or a numeric String: 30 and "30" both give 30.0,
            // while "abc" or a boolean give null.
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
            // workoutType is read only by this handler; the V2 handler has no such parameter.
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
            // These logs print 0 in place of missing values, but the null itself is what is passed
            // on below.
            Debug.printLog("###", "   missionTime: ${missionTime ?: 0}초")
            Debug.printLog("###", "   missionValue: ${missionValue ?: 0}m")
            Debug.printLog("###", "   workoutType: $workoutType")
            Debug.printLog("###", "   gender: $gender")
            Debug.printLog("###", "   weight: ${weight ?: 0}kg")
            Debug.printLog("###", "   height: ${height ?: 0}cm")
            Debug.printLog("###", "🔧 전체 params: $params")
            
            // exerciseType is the only required field here. An empty string already became null
            // above, so both fail this check.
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
                    // The argument order differs from V2: workoutType comes before missionValue
                    // here, and the first value is fixed rather than read from params.
                    mainActivity.viewModel.locationManager?.startLocationTracking(
                        1.0, exerciseNo, exerciseType, missionTime, workoutType, missionValue, gender, weight, height
                    )
                    Debug.printLog("###", "✅ LocationManager.startLocationTracking() 호출 완료")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationManager.startLocationTracking() 호출 실패: ${e.message}")
                    e.printStackTrace()
                    // A start failure is answered through the same helper as success, but with
                    // resultCode -1, and the handler returns so that no second reply is posted.
                    val json = JSONObject.quote(JSONObject(mapOf("resultCode" to -1, "message" to "Location tracking start failed: ${e.message}", "status" to "error")).toString())
                    webView.post { trackingStartedReply(webView, callbackId, json) }
                    return@registerHandler null
                }
                // The success reply is sent only when the start call returned without throwing.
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
                // The interval defaults to 5.0 seconds. Unlike the other numeric fields, a
                // non-numeric value also falls back to 5.0: "abc" gives 5.0, while "10" gives
                // 10.0.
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
            // challengeNo is read without a containsKey check, which gives the same outcome:
            // missing, empty or non-string values become null.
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
            
            // The checks run in order and only the first failure is reported: exerciseNo, then
            // exerciseType, then missionTime when exerciseType is "gps" in any letter case, so
            // "GPS" also needs it while other types accept a missing missionTime.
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
                    // V2 passes the parsed interval and challengeNo and takes no workoutType.
                    mainActivity.viewModel.locationManager?.startLocationTrackingV2(
                        interval, exerciseNo, exerciseType, missionTime, missionValue, challengeNo, gender, weight, height
                    )
                    Debug.printLog("###", "✅ LocationManager.startLocationTrackingV2() 호출 완료")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationManager.startLocationTrackingV2() 호출 실패: ${e.message}")
                    e.printStackTrace()
                    // As in V1, a failed start uses the started-reply helper with resultCode -1
                    // and returns before the success reply.
                    val json = JSONObject.quote(JSONObject(mapOf("resultCode" to -1, "message" to "Location tracking start failed: ${e.message}", "status" to "error")).toString())
                    webView.post { trackingV2StartedReply(webView, callbackId, json) }
                    return@registerHandler null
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
            
            // Only a real Boolean counts; the string "true" or a missing value gives false.
            val playTts = params["playTts"] as? Boolean ?: false
            mainActivity.viewModel.locationManager?.stopLocationTracking(playTts)
            
            // The upload runs in a new IO scope that no lifecycle owns, and the page is answered
            // below without waiting for it, so the stop reply says nothing about the upload.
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
                // This handler's failure reply uses "result" instead of "resultCode" and adds an
                // "error" key, the same keys syncLocationTracking sends.
                result.put("result", -1)
                result.put("message", "Activity context not available")
                result.put("error", "Context is not MainActivity")
                val json = JSONObject.quote(result.toString())
                webView.post { syncTrackingNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // 결과는 코루틴에서 콜백으로 응답
            CoroutineScope(Dispatchers.IO).launch {
                // syncLocationTracking uploads all stored exercises and then posts the reply
                // itself.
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
            
            // The page is told paused whether or not tracking was active; what pausing does is
            // decided by the location manager.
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
            // missionTime is parsed before the activity check, with the same Number or numeric
            // String rule as the start handlers.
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
            
            // missionTime may be null and is passed on unchanged.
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
            // Each call fetches the store and keeps it in the shared field, which
            // checkHealthPermissions then reads. No install check runs here, unlike the request
            // and records handlers.
            healthDataStore = HealthDataService.getStore(webView.context)
            val exercisePermission = Permission.of(DataTypes.EXERCISE, AccessType.READ)
            val exerciseLocationPermission = Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
            // Only the exercise and exercise-location read permissions are checked, while
            // requestHealthPermission asks for four.
            val permissions = setOf(exercisePermission, exerciseLocationPermission)
            
            // 결과는 코루틴에서 콜백으로 응답
            GlobalScope.launch {
                // getGrantedPermissions suspends, hence the coroutine; the reply is posted from
                // checkHealthPermissions.
                checkHealthPermissions(permissions, exercisePermission, exerciseLocationPermission, webView, callbackId)
            }
            null
        }

        // Request Samsung Health permission: { command: 'requestHealthPermission', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "requestHealthPermission") { _, callbackId ->
            Debug.printLog("###", "requestHealthPermission called")
            // Without the Samsung Health app installed, the page gets result -1 before any
            // permission work.
            if (!isSamsungHealthAvailable(webView.context)) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Samsung Health를 사용할 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { healthUnavailableReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // Four read permissions are requested together; runSamsungHealthPermissionRequest
            // counts the request as a success only when all four are granted.
            val permissions = mutableSetOf(
                Permission.of(DataTypes.EXERCISE, AccessType.READ),
                Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ),
                Permission.of(DataTypes.STEPS, AccessType.READ),
                Permission.of(DataTypes.HEART_RATE, AccessType.READ)
            )
            
            // The callback is stored before the request starts, so handleHealthPermissionResult
            // can answer this callback id once the user responds.
            healthPermissionCallback = { result ->
                val json = JSONObject.quote(result.toString())
                webView.post { healthPermissionReply(webView, callbackId, json) }
            }
            
            val mainActivity = webView.context as? MainActivity
            if (mainActivity != null) {
                // The request runs on a background coroutine and always ends in
                // handleHealthPermissionResult, which invokes the callback stored above.
                requestSamsungHealthPermission(mainActivity, permissions)
            } else {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Activity context를 찾을 수 없습니다")
                val json = JSONObject.quote(result.toString())
                // Here the page is answered directly, and healthPermissionCallback stays set until
                // a later result clears it.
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
            
            // type defaults to "step" and the dates to empty strings; how they are interpreted is
            // up to MainActivity.getHealthRecords.
            val type = params["type"] as? String ?: "step"
            val startDate = params["startDate"] as? String ?: ""
            val endDate = params["endDate"] as? String ?: ""
            // Non-string entries in workoutTypes are dropped, e.g. ["running", 3] becomes
            // ["running"].
            val workoutTypes = (params["workoutTypes"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            Debug.printLog("###", "Health records request - type: $type, startDate: $startDate, endDate: $endDate, workoutTypes: $workoutTypes")
            
            (webView.context as? MainActivity)?.getHealthRecords(type, startDate, endDate, workoutTypes) { result ->
                val json = JSONObject.quote(result.toString())
                // MainActivity.getHealthRecords answers through this lambda. If the context is not
                // MainActivity, the safe call skips the request and no reply is sent.
                webView.post { healthRecordsReply(webView, callbackId, json) }
            }
            null
        }

        // Today's steps: { command: 'getStep', params: {} }
        WebAppInterfaceManager.registerHandler(webView, "getStep") { _, callbackId ->
            Debug.printLog("###", "getStep called")
            val context = webView.context
            try {
                // Reading steps needs ACTIVITY_RECOGNITION from Android 10; older releases skip
                // this check.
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
                
                // The manager is created on first use and then kept in the object field for later
                // calls.
                if (stepCounterManager == null) {
                    stepCounterManager = StepCounterManager.getInstance(context)
                    Debug.printLog("###", "StepCounterService initialized")
                }
                
                // The non-null assertion holds because the field was filled just above.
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
                
                // Counting is started at most once while this object lives; later getStep calls
                // only read today's count.
                if (!isStepCountingStarted) {
                    stepCounterManager!!.startStepCounting()
                    isStepCountingStarted = true
                    Debug.printLog("###", "걸음수 측정 시작")
                }
                
                // getTodaySteps returns only the current day's count; other days come from
                // getStepByDays.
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
                // Both dates must be non-empty strings; values of other types count as missing.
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
                
                // Dates are parsed and formatted in Seoul time, so day boundaries follow that zone
                // rather than the device's.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                
                // 날짜 형식 검증
                try {
                    // The format is lenient by default, so an out-of-range day such as
                    // "2024-02-30" parses as 2024-03-01 instead of failing; only text that does
                    // not begin like a date is rejected.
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
                // The non-null assertions hold because both strings already parsed without error
                // above.
                val start = dateFormat.parse(startDate)!!
                val end = dateFormat.parse(endDate)!!
                
                // 기간 내 모든 날짜 목록
                val calendar = Calendar.getInstance()
                calendar.timeZone = TimeZone.getTimeZone("Asia/Seoul")
                calendar.time = start
                val dates = mutableListOf<String>()
                // The loop includes both ends: 2024-01-30 to 2024-02-01 gives three dates. If
                // start is after end, the list is empty and the reply carries an empty data array.
                while (!calendar.time.after(end)) {
                    dates.add(dateFormat.format(calendar.time))
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                Debug.printLog("###", "Total dates in range: ${dates.size}")
                
                // Rows are keyed by their date text. A steps value that is not an Int counts as 0,
                // and when two rows share a date the later one wins.
                val stepsByDate = stepCounterManager!!.getStepsByDateRange(startDate, endDate).associate {
                    it["date"].toString() to ((it["steps"] as? Int) ?: 0)
                }
                
                // 데이터가 없는 날짜는 0으로 채움
                val data = JSONArray()
                for (date in dates) {
                    // Days without a stored row are reported with 0 steps, so every day in the
                    // range appears once and in date order.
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
            // Only an Activity can host a permission request, so any other context gets result -1
            // at once.
            if (context !is Activity) {
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "액티비티 컨텍스트를 사용할 수 없습니다")
                val json = JSONObject.quote(result.toString())
                webView.post { stepPermissionNoActivityReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Already granted: the page gets granted true and no dialog is shown.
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
                        // This reply is sent right after the request starts and says granted
                        // false; the user's actual choice is not reported by this handler. If the
                        // context is an Activity but not MainActivity, the request is skipped and
                        // no reply is posted.
                        val result = JSONObject()
                        result.put("result", 0)
                        result.put("message", "권한 요청을 전송했습니다")
                        result.put("granted", false)
                        val json = JSONObject.quote(result.toString())
                        webView.post { stepPermissionRequestedReply(webView, callbackId, json) }
                    }
                }
            } else {
                // Before Android 10 the permission is not a runtime permission, so it is reported
                // as granted.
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
                // A granted permission is answered at once and no request is made.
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
                    // The rationale flag is only logged here; it does not change the flow.
                    Debug.printLog("###", "shouldShowRequestPermissionRationale: ${ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)}")
                    
                    // 사용자 응답은 권한 결과에서 콜백으로 전달
                    activityRecognitionPermissionCallback = { result ->
                        val json = JSONObject.quote(result.toString())
                        webView.post { activityRecognitionReply(webView, callbackId, json) }
                    }
                    
                    try {
                        // The user's answer is delivered later through
                        // handleActivityRecognitionPermissionResult, which invokes and clears the
                        // callback stored above.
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
                        // A failed request answers the stored callback at once and clears it, so a
                        // later permission result finds no callback.
                        activityRecognitionPermissionCallback?.invoke(result)
                        activityRecognitionPermissionCallback = null
                    }
                }
            } else {
                // Below Android 10 the reply is granted with resultCode 0, the same shape as the
                // granted branch.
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
            // The default name comes from the current time in milliseconds; a time of 123 ms would
            // give "image_123.jpg".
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
            
            // Empty input is refused before any media store entry is created.
            if (base64.isEmpty()) {
                val result = JSONObject()
                result.put("result", false)
                result.put("code", "FAILED")
                result.put("message", "Base64 string is empty")
                val json = JSONObject.quote(result.toString())
                webView.post { saveImageEmptyReply(webView, callbackId, json) }
                return@registerHandler null
            }
            
            // Everything after the last comma is decoded, so for "data:image/png;base64,<data>"
            // only <data> is read, and text without a comma is decoded whole. Invalid Base64
            // throws IllegalArgumentException, which the catch answers.
            try {
                // data URL 접두어(data:...;base64,)가 있으면 제거
                val bytes = Base64.decode(
                    if (base64.contains(",")) base64.split(",").last() else base64,
                    Base64.DEFAULT
                )
                
                // The entry is always labelled image/jpeg, whatever format the decoded bytes are
                // in.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // RELATIVE_PATH exists from Android 10 and places the file under Pictures;
                        // older releases use the collection's default location.
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }
                
                val resolver = activity.contentResolver
                // insert creates the gallery row first; the bytes are written to its output stream
                // afterwards.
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
                
                // use closes the stream after the write, also when the write throws.
                resolver.openOutputStream(uri)?.use { stream ->
                    stream.write(bytes)
                    stream.flush()
                }
                
                val result = JSONObject()
                result.put("result", true)
                result.put("code", "SUCCESS")
                result.put("message", "Image saved successfully")
                // The reply includes the content URI of the new entry and the file name used,
                // which may be the generated default.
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

    /**
     * One flag for the whole process, shared by every WebView because it lives in this object;
     * getStep sets it once counting has started.
     */
    private var isStepCountingStarted = false

    

    // Helpers that run JavaScript callbacks for the default web app handlers,
    // plus the push token and Kakao share result handlers.
    /**
     * Each helper below builds the call text "fn(arg)" and runs it in the page. These helpers are
     * reached from posted runnables, so they run on the WebView's thread, as WebView calls
     * require. The null callback means the page's return value is dropped.
     */
    private fun clipboardReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        // Here result is already a quoted JS string literal, so it is not wrapped again. For
        // example, a jsFunction of onDone and a result of "{\"a\":1}" give onDone("{\"a\":1}").
        // The page therefore receives JSON text and must parse it to get an object.
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by the sms handler when the WebView's context is not an Activity; its argument is the
     * quoted object with result false and code FAILED.
     */
    private fun smsNotActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from the sms launch runnable once startActivity has returned; carries result true and
     * code SUCCESS.
     */
    private fun smsSentReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when startActivity throws inside that runnable; carries result false and code FAILED.
     */
    private fun smsFailedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when no app resolves the SMS intent; carries result false and code NOT_SUPPORTED.
     */
    private fun smsNotSupportedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from the sms handler's outer catch, for errors raised while building the intent;
     * carries code FAILED.
     */
    private fun smsErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * This helper differs from the others: it puts its argument in single quotes itself instead of
     * taking a pre-quoted literal.
     */
    private fun takePhotosReply(
      view: WebView,
      jsFunction: String?,
      encodedUrl: String,
    ) {
        // With a jsFunction of cb and an encodedUrl of abc, this gives cb('abc'). A single quote
        // inside encodedUrl would end the JS string early, so the value is expected to be encoded
        // already.
        val js: String =
          "" + jsFunction + "('" + encodedUrl + "')"
        view.evaluateJavascript(js, null)
    }

    /**
     * Builds the reply to a push token request and hands it to the page. A non-null e always gives
     * the failure reply, even if a token is also present. The page gets the same keys in both
     * outcomes, so its code can read the reply without checking which keys exist.
     */
    private fun pushTokenReply(
      view: WebView,
      deviceId: String,
      callbackFunction1: String?,
      token: String?,
      e: Exception?,
    ): Unit {
        val json: JSONObject
        // On failure, resultCode is -1 and pushToken is empty. The exception message goes into the
        // message text and may read "null" when the exception has none.
        if (e != null) {
            val json0: JSONObject = JSONObject()
            json0.put("resultCode", -1)
            json0.put("message", "Failed to get push token: ${e.message}")
            json0.put("os", "android")
            json0.put("pushType", "FCM")
            json0.put("deviceId", deviceId)
            json0.put("pushToken", "")
            json = json0
        } else {
            // On success, resultCode is 0. A null token still counts as success here, but
            // pushToken is sent as an empty string rather than JSON null.
            val json1: JSONObject = JSONObject()
            json1.put("resultCode", 0)
            json1.put("message", "Push token fetched successfully")
            json1.put("os", "android")
            json1.put("pushType", "FCM")
            json1.put("deviceId", deviceId)
            json1.put("pushToken", token ?: "")
            json = json1
        }
        // JSONObject.quote turns the JSON text into a JS string literal, escaping quotes and
        // backslashes, so it can be placed directly between the call's parentheses.
        val result: String = JSONObject.quote(json.toString())
        // This callback may arrive off the UI thread, so the script call is posted to the
        // WebView's thread instead of being run here.
        view.post { registerDefaultHandlersLambda43Lambda42Lambda41( view, callbackFunction1, result ) }
    }

    /**
     * This helper runs the push token callback. It is posted from the token handler above, with
     * result already quoted.
     */
    private fun registerDefaultHandlersLambda43Lambda42Lambda41(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getPermissionStatus with the permission, granted and requestable keys.
     */
    private fun permissionStatusReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getValue with the key and, when something is stored, its value.
     */
    private fun getValueReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getVersionInfo with version and code, both as strings.
     */
    private fun versionInfoReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by loginKakao when the context is not an Activity; resultCode -1 with empty id and
     * email.
     */
    private fun kakaoNotActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Runs the page callback for every Kakao sign-in outcome that passes through
     * kakaoSignInCallback, success and failure alike.
     */
    private fun kakaoSignInReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when starting the Kakao login throws; carries the same keys as the non-Activity
     * reply.
     */
    private fun kakaoErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by loginNaver when the context is not an Activity; resultCode -1 with empty id and
     * email.
     */
    private fun naverNotActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Runs the page callback for every Naver outcome passed through naverSignInCallback, including
     * failures from both Naver callback classes.
     */
    private fun naverSignInReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when starting the Naver login throws; carries result -1 and type "naver".
     */
    private fun naverErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by loginGoogle when the context is not an Activity; result -1 and type "google".
     */
    private fun googleNotActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Runs the page callback for the result that handleGoogleSignInResult hands to
     * googleSignInCallback.
     */
    private fun googleSignInReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when building the Google client or starting the chooser throws.
     */
    private fun googleErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by shareKakao when the context is not an Activity; result false, code FAILED and a
     * message.
     */
    private fun shareKakaoNotActivity(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Handles the result of a Kakao share. There are three outcomes. An error posts a failure
     * reply. A non-null result starts the share intent and then posts a success reply. When both e
     * and sharingResult are null, nothing is sent, and the page's callback never fires.
     */
    private fun shareKakaoDone(
      view: WebView,
      context: Context,
      callbackFunction1: String?,
      sharingResult: SharingResult?,
      e: Throwable?,
    ): Unit {
        // The error branch is checked first, so an error takes priority even if a sharing result
        // is also present.
        if (e != null) {
          // 에러 발생 시
          Debug.printLog("###", "카카오톡 공유 실패: ${e.message}")
          // The failure reply carries result false and code FAILED. Its message repeats the logged
          // text, so the page and the log show the same wording.
          val errorResult: JSONObject = JSONObject()
          errorResult.put("result", false)
          errorResult.put("code", "FAILED")
          errorResult.put("message", "카카오톡 공유 실패: ${e.message}")
          val result: String = JSONObject.quote(errorResult.toString())
          view.post { registerDefaultHandlersLambda104Lambda101Lambda98( view, callbackFunction1, result ) }
        } else if (sharingResult != null) {
            Debug.printLog("###", "카카오톡 공유 성공")
            // This cast requires the context to be an Activity. Any other Context throws
            // ClassCastException here, before the page gets any reply.
            val activity: Activity = context as Activity
            // The share intent is started before the success reply is posted. If startActivity
            // throws, the page is not told of success.
            activity.startActivity(sharingResult.intent)

            // 성공 응답
            val successResult: JSONObject = JSONObject()
            successResult.put("result", true)
            successResult.put("code", "SUCCESS")
            successResult.put("message", "카카오톡 공유 성공")
            // The success reply is quoted the same way as the failure reply, so both reach the
            // page as a single JS string argument.
            val result: String = JSONObject.quote(successResult.toString())
            view.post { registerDefaultHandlersLambda104Lambda101Lambda100( view, callbackFunction1, result ) }
          }
    }

    /**
     * This helper runs the failure callback for the Kakao share. It is posted from the error
     * branch above.
     */
    private fun registerDefaultHandlersLambda104Lambda101Lambda98(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * This helper runs the success callback for the Kakao share. It is posted only after the share
     * intent has been started.
     */
    private fun registerDefaultHandlersLambda104Lambda101Lambda100(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from the shareKakao catch with result false, code FAILED and the error text.
     */
    private fun shareKakaoFailed(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by share when the context is not an Activity; resultCode -1 and a message.
     */
    private fun shareNotActivity(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by share when title, text and url are all empty.
     */
    private fun shareNoContent(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted after the chooser was started; resultCode 0 only means the chooser opened.
     */
    private fun shareDialogOpened(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when starting the chooser throws inside the main-thread runnable.
     */
    private fun shareDialogFailed(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from the share handler's outer catch, for errors while building the intents.
     */
    private fun shareError(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by loginApple when the context is not an Activity.
     */
    private fun appleNotActivity(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Runs the page callback for every Apple outcome passed through appleSignInCallback.
     */
    private fun appleResult(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when starting the Apple flow throws before any task listener is attached.
     */
    private fun appleStartFailed(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestPermissions when the context is not MainActivity.
     */
    private fun permissionsNoActivity(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestPermissions for any type other than 1, 2 or 3.
     */
    private fun permissionsUnknownType(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestLocationPermission when the context is not MainActivity.
     */
    private fun locationNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestLocationPermission when fine location is already granted, so no dialog
     * appears.
     */
    private fun locationGrantedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTracking when the context is not MainActivity.
     */
    private fun trackingNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTracking when the location permission check fails or no location
     * manager exists.
     */
    private fun trackingPermissionDeniedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Used for both the success reply and the start-failure reply of startLocationTracking;
     * resultCode tells them apart.
     */
    private fun trackingStartedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTracking when exerciseType is missing or empty.
     */
    private fun trackingMissingTypeReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTrackingV2 when the context is not MainActivity.
     */
    private fun trackingV2NoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTrackingV2 when the location permission check fails.
     */
    private fun trackingV2PermissionDeniedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTrackingV2 when exerciseNo is missing, the first of its three
     * parameter checks.
     */
    private fun trackingV2MissingNoReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTrackingV2 when exerciseType is missing but exerciseNo is present.
     */
    private fun trackingV2MissingTypeReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by startLocationTrackingV2 when exerciseType is gps and missionTime is missing.
     */
    private fun trackingV2MissingTimeReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Used for both the V2 success reply and its start-failure reply; resultCode tells them apart.
     */
    private fun trackingV2StartedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by stopLocationTracking when the context is not MainActivity.
     */
    private fun stopTrackingNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by stopLocationTracking right after the stop call, before the background upload
     * finishes.
     */
    private fun stopTrackingReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by syncLocationTracking when the context is not MainActivity; uses result and error
     * keys.
     */
    private fun syncTrackingNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by pauseLocationTracking when the context is not MainActivity.
     */
    private fun pauseTrackingNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by pauseLocationTracking after the pause call returns.
     */
    private fun pauseTrackingReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by resumeLocationTracking when the context is not MainActivity.
     */
    private fun resumeTrackingNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by resumeLocationTracking after the resume call returns, with status tracking.
     */
    private fun resumeTrackingReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestHealthPermission when the Samsung Health app is not installed.
     */
    private fun healthUnavailableReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Invoked through healthPermissionCallback with the object built by
     * handleHealthPermissionResult.
     */
    private fun healthPermissionReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestHealthPermission when the context is not MainActivity.
     */
    private fun healthNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getHealthRecords when the Samsung Health app is not installed.
     */
    private fun healthRecordsUnavailableReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted with whatever result object MainActivity.getHealthRecords hands back.
     */
    private fun healthRecordsReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStep when ACTIVITY_RECOGNITION is missing on Android 10 or later.
     */
    private fun stepPermissionReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStep when the step sensor is not available.
     */
    private fun stepUnavailableReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStep with result 0 and today's step count.
     */
    private fun stepReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from getStep's catch with the exception message as error.
     */
    private fun stepErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStepByDays when startDate or endDate is missing or empty.
     */
    private fun stepByDaysMissingDateReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStepByDays when ACTIVITY_RECOGNITION is missing.
     */
    private fun stepByDaysPermissionReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStepByDays when the step sensor is not available.
     */
    private fun stepByDaysUnavailableReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStepByDays when either date does not parse as yyyy-MM-dd.
     */
    private fun stepByDaysInvalidDateReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by getStepByDays with result 0 and one data entry per day in the range.
     */
    private fun stepByDaysReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from getStepByDays' catch with the exception message as error.
     */
    private fun stepByDaysErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestStepCounterPermission when the context is not an Activity.
     */
    private fun stepPermissionNoActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestStepCounterPermission when the permission is already granted.
     */
    private fun stepPermissionGrantedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted right after the permission dialog is requested, with granted false; it does not carry
     * the user's answer.
     */
    private fun stepPermissionRequestedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted on releases before Android 10, where no runtime permission is needed.
     */
    private fun stepPermissionNotRequiredReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by requestActivityRecognitionPermission when the permission is already granted.
     */
    private fun activityRecognitionGrantedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Invoked through activityRecognitionPermissionCallback with the user's answer or a request
     * failure.
     */
    private fun activityRecognitionReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted on releases before Android 10, reporting granted.
     */
    private fun activityRecognitionNotRequiredReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by saveBase64Image when the context is not an Activity.
     */
    private fun saveImageNotActivityReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted by saveBase64Image when the base64 text is empty.
     */
    private fun saveImageEmptyReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted when the media store returns no URI for the new entry.
     */
    private fun saveImageEntryFailedReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted after the bytes were written, with the entry URI and file name.
     */
    private fun saveImageReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Posted from saveBase64Image's catch, for example after invalid Base64 or a write error.
     */
    private fun saveImageErrorReply(
      view: WebView,
      jsFunction: String?,
      result: String,
    ) {
        val js: String =
          "" + jsFunction + "(" + result + ")"
        view.evaluateJavascript(js, null)
    }

    /**
     * Web App Interface 명령어들을 관리하는 매니저
     * Android 기본 기능들을 JavaScript에서 호출할 수 있도록 구현
     */
	

	/**
	 * Google Sign-In 결과 처리
	 */
	fun handleGoogleSignInResult(data: Intent?) {
		try {
			// getResult below rethrows a failed sign-in, such as a user cancel, as ApiException,
			// which the first catch answers.
			val task = GoogleSignIn.getSignedInAccountFromIntent(data)
			val account = task.getResult(ApiException::class.java)
			
			Log.v("TEST", "Google Sign-In successful: ${account.email}")
			Debug.printLog("###", "Google Sign-In successful: ${account.email}")
			
			// 성공 결과를 JavaScript로 전달
			val resultJson = JSONObject()
			// result 0 marks success; the account fields sit under a separate data object, which
			// the loginGoogle callback unpacks into id and email.
			resultJson.put("result", 0)
			
			// 사용자 정보 추출
			val dataJson = JSONObject()
			// Each missing account field becomes an empty string, so the JSON always carries all
			// seven keys and JavaScript never sees null for them.
			dataJson.put("id", account.id ?: "")
			dataJson.put("email", account.email ?: "")
			dataJson.put("displayName", account.displayName ?: "")
			dataJson.put("givenName", account.givenName ?: "")
			dataJson.put("familyName", account.familyName ?: "")
			dataJson.put("photoUrl", account.photoUrl?.toString() ?: "")
			dataJson.put("idToken", account.idToken ?: "")
			
			resultJson.put("data", dataJson)
			
			// If no loginGoogle call has stored a callback, the result is built and then dropped.
			googleSignInCallback?.invoke(resultJson)
			
		} catch (e: ApiException) {
			Log.e("TEST", "Google Sign-In failed: ${e.statusCode}")
			Debug.printLog("###", "Google Sign-In failed: ${e.statusCode} - ${e.message}")
			
			// 실패 결과를 JavaScript로 전달
			val errorJson = JSONObject()
			// Failure uses result -1 with message, statusCode and error; success uses result 0
			// with a data object, so callers branch on result before reading either.
			errorJson.put("result", -1)
			// getStatusCodeString turns the numeric status into its constant name for the message,
			// while statusCode keeps the number itself.
			errorJson.put("message", "Google Sign-In failed: ${GoogleSignInStatusCodes.getStatusCodeString(e.statusCode)}")
			errorJson.put("statusCode", e.statusCode)
			errorJson.put("error", e.message ?: "Unknown error")
			
			googleSignInCallback?.invoke(errorJson)
			
		} catch (e: Exception) {
			// Other exceptions also give result -1, but without a statusCode key.
			Log.e("TEST", "Unexpected error in Google Sign-In: ${e.message}")
			Debug.printLog("###", "Unexpected error in Google Sign-In: ${e.message}")
			
			val errorJson = JSONObject()
			errorJson.put("result", -1)
			errorJson.put("message", "Unexpected error: ${e.message}")
			errorJson.put("error", e.message ?: "Unknown error")
			
			googleSignInCallback?.invoke(errorJson)
		} finally {
			// Clearing in finally makes each stored callback fire at most once, on success, on an
			// API error or on any other exception alike; a later result with no new callback set
			// is dropped silently.
			googleSignInCallback = null
		}
	}

	/**
	 * Web Client ID 가져오기
	 */
	fun getWebClientId(): String {
		return "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
	}

	/**
	 * Used only to choose the log line and path in loginNaver; any failure reading package data
	 * counts as not installed.
	 */
	private fun isNaverAppInstalled(context: Context): Boolean {
		return try {
			val packageManager = context.packageManager
			// Either of the two listed package names counts as the app being installed.
			val naverPackages = listOf("com.nhn.android.search", "com.naver.vapp")
			
			// true if either package is installed; NameNotFoundException only marks that one
			// package absent and does not stop the check of the next.
			naverPackages.any { packageName ->
				try {
					packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
					true
				} catch (e: PackageManager.NameNotFoundException) {
					false
				}
			}
		} catch (e: Exception) {
			Debug.printLog("###", "Error checking Naver app installation: ${e.message}")
			false
		}
	}

	/**
	 * 모든 핸들러 정리
	 */
	fun clearHandlers(webView: WebView) {
		// Posted to the WebView's thread because WebView methods must run on the thread that owns
		// it, while callers may be on any thread.
		webView.post {
			WebAppInterfaceManager.clear(webView)
		}
	}

	/**
	 * 걸음수 센서 해제
	 */
	fun unregisterStepSensor() {
		// 포그라운드 서비스로 대체되었으므로 별도 해제 로직 불필요
		Debug.printLog("###", "포그라운드 서비스로 대체되어 더 이상 필요하지 않음")
	}

	/**
	 * 특정 날짜의 걸음수 가져오기
	 */
	private fun getDailyStepsForDate(context: Context, date: Date): Int {
		return try {
			val today = Calendar.getInstance().time
			val todayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
			val targetDateString = todayFormat.format(date)
			val todayString = todayFormat.format(today)
			
			// Dates are compared as yyyy-MM-dd strings in the default time zone, so any time on
			// the current calendar day counts as today, e.g. 23:59 and 00:01 on the same date both
			// take the live count.
			if (targetDateString == todayString) {
				// StepCounterManager를 통해 현재 걸음수 반환
				val currentSteps = stepCounterManager?.getTodaySteps() ?: StepCounterManager.getInstance(context).getTodaySteps()
				Debug.printLog("###", "Returning current step count for today: $currentSteps")
				currentSteps
			} else {
				// 다른 날짜의 경우 DB에서 기존 데이터 조회
				val dateString = todayFormat.format(date)
				val dbHelper = StepDataDBHelper.getInstance(context)
				val dbSteps = dbHelper.getStepsByDate(dateString)
				Debug.printLog("###", "Historical data for $dateString: $dbSteps")
				dbSteps
			}
		} catch (e: Exception) {
			Debug.printLog("###", "Error getting daily steps: ${e.message}")
			e.printStackTrace()
			// Any failure, including a database error, is reported as 0 steps, so a 0 result does
			// not tell an error apart from a day with no steps.
			0
		}
	}

	/**
	 * Samsung Health 관련 메서드들
	 */

	/**
	 * Samsung Health 사용 가능 여부 확인
	 */
	private fun isSamsungHealthAvailable(context: Context): Boolean {
		// Availability means only that this package is installed; whether the app is set up or
		// signed in is not checked here.
		return try {
			// Samsung Health 앱 설치 여부 확인
			context.packageManager.getPackageInfo("com.sec.android.app.shealth", PackageManager.GET_ACTIVITIES)
			true // 앱이 설치되어 있다면 사용 가능
		} catch (e: PackageManager.NameNotFoundException) {
			Debug.printLog("###", "Samsung Health app not installed")
			false
		} catch (e: Exception) {
			Debug.printLog("###", "Error checking Samsung Health availability: ${e.message}")
			false
		}
	}

	/**
	 * Samsung Health 권한 요청
	 */
	private fun requestSamsungHealthPermission(activity: MainActivity, permSet: Set<Permission>) {
		// GlobalScope ties the request to no lifecycle, so it keeps running after the activity is
		// finished.
		GlobalScope.launch(Dispatchers.IO) {
			// The coroutine always ends in exactly one call to handleHealthPermissionResult, which
			// answers the stored page callback.
			runSamsungHealthPermissionRequest(activity, permSet)
		}
	}

	/**
	 * Samsung Health 권한 결과 처리
	 */
	fun handleHealthPermissionResult(isSuccess: Boolean, message: String) {
		Debug.printLog("###", "Health permission result: $isSuccess - $message")
		
		val jsonResult = JSONObject()
		// Success gives result 0 with a fixed message; failure gives result -1 with a message that
		// includes the reason.
		if (isSuccess) {
			jsonResult.put("result", 0)
			jsonResult.put("message", "Samsung Health 운동 권한 요청 성공")
		} else {
			jsonResult.put("result", -1)
			// A blank message is replaced by the user-denied text, so the failure message is never
			// empty.
			jsonResult.put("message", "Samsung Health 운동 권한 요청 실패: ${message.ifBlank { "사용자가 권한을 거부했습니다" }}")
		}
		
		// If requestHealthPermission has not stored a callback, the result is only logged.
		healthPermissionCallback?.invoke(jsonResult)
		// Cleared after invoking so a repeated result cannot reach an old caller.
		healthPermissionCallback = null
	}

	/**
	 * ACTIVITY_RECOGNITION 권한 결과 처리
	 */
	fun handleActivityRecognitionPermissionResult(isGranted: Boolean) {
		Debug.printLog("###", "ACTIVITY_RECOGNITION permission result: $isGranted")
		
		val jsonResult = JSONObject()
		
		if (isGranted) {
			jsonResult.put("resultCode", 0)
			jsonResult.put("status", "granted")
			jsonResult.put("message", "success")
		} else {
			// resultCode is 0 for both grant and denial, so callers must read status ("granted" or
			// "denied") to learn the outcome.
			jsonResult.put("resultCode", 0)
			jsonResult.put("status", "denied")
			jsonResult.put("message", "fail")
		}
		
		activityRecognitionPermissionCallback?.invoke(jsonResult)
		// Cleared after invoking so each request gets exactly one answer.
		activityRecognitionPermissionCallback = null
	}

	/**
	 * Samsung Health 권한 요청 (사용할 수 없는 경우에만 실패 결과 전달)
	 */
	private fun requestSamsungHealthPermission(context: Context, readTypes: List<String>, completion: (JSONObject) -> Unit) {
		Debug.printLog("###", "Samsung Health 권한 요청 시작")
		Debug.printLog("###", "요청된 읽기 타입: $readTypes")
		
		// completion is called only when the app is missing; when it is installed this method
		// returns without calling completion.
		if (!isSamsungHealthAvailable(context)) {
			val errorResult = JSONObject()
			errorResult.put("result", -1)
			errorResult.put("message", "Samsung Health를 사용할 수 없습니다")
			completion(errorResult)
		}
	}

	/**
	 * 위치 데이터 업로드
	 */
	private suspend fun uploadAllExerciseLocationData(context: Context) {
		Debug.printLog("###", "🔍 모든 운동 데이터 업로드 시작")
		// Loading runs on IO; uploads then go one after another in list order.
		val exerciseNos = withContext(Dispatchers.IO) {
			loadExerciseNumbers(context)
		}
		// An empty list, which loadExerciseNumbers also returns when its query fails, ends the run
		// before any network call.
		if (exerciseNos.isEmpty()) {
			Debug.printLog("###", "⚠️ 업로드할 운동 데이터가 없습니다")
			return
		}
		Debug.printLog("###", "🔍 발견된 유니크한 exerciseNo 개수: ${exerciseNos.size}")
		Debug.printLog("###", "🔍 exerciseNo 목록: $exerciseNos")
		exerciseNos.forEachIndexed { index, exerciseNo ->
			Debug.printLog("###", "📤 [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 시작")
			// Each upload is wrapped separately so one failing exerciseNo does not stop the
			// remaining ones.
			try {
				uploadLocationDataForExercise(context, exerciseNo)
				Debug.printLog("###", "✅ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 완료")
			} catch (e: Exception) {
				Debug.printLog("###", "❌ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 실패: ${e.message}")
				e.printStackTrace()
			}
		}
		Debug.printLog("###", "✅ 모든 exerciseNo 업로드 과정 완료")
	}

    // 웹뷰에서 전달받은 명령을 이걸 근거로 해서 앱에 명령을 내리는 객체 (gson: 위에 선언)

    /**
     * 주어진 exerciseNo에 해당하는 위치 데이터를 지정된 위치 정보를 SQLite 데이터 베이스에서
     * 해당 exerciseNo를 조건으로 하여 데이터를 서버로 업로드
     * 업로드 완료 후 SQLite 에서 해당 데이터를 삭제
     */
    private suspend fun uploadLocationDataForExercise(context: Context, exerciseNo: String) {
        Debug.printLog("###", "🔍 exerciseNo '$exerciseNo'에 대한 위치 데이터 업로드 시작")

        // 1. 해당 exerciseNo 데이터 조회
        val locationDataArray = withContext(Dispatchers.IO) {
            // All rows for this exerciseNo are read in one query, each as a column-name map whose
            // location_json entry holds one recorded point.
            locationDataArray(context, exerciseNo)
        }
        // With no rows, nothing is zipped or uploaded and no presigned URL is requested.
        if (locationDataArray.isEmpty()) {
            Debug.printLog("###", "⚠️ exerciseNo '$exerciseNo'에 해당하는 데이터가 없습니다")
            return
        }
        Debug.printLog("###", "🔍 조회된 데이터 개수: ${locationDataArray.size}")

        // 2. JSON으로 변환하여 zip 파일로 압축
        val jsonData = createJsonFromLocationData(context, locationDataArray, exerciseNo)
        Debug.printLog("###", "🔍 생성된 JSON 크기: ${jsonData.size} bytes")
        // The zip holds exactly one entry named "<exerciseNo>.json", so the receiver can recover
        // the exercise number from the entry name alone.
        val zipData = compressToZip(jsonData, exerciseNo)
        Debug.printLog("###", "🔍 압축된 데이터 크기: ${zipData.size} bytes")

        // 3. Presigned URL 조회
        val presignedUrl = getPresignedUrl()
        // A new presigned URL is fetched for every exerciseNo, so each archive gets its own upload
        // target.
        Debug.printLog("###", "🔍 Presigned URL 조회 완료: $presignedUrl")

        // 4. 원격 서버로 업로드
        uploadZipFile(zipData, presignedUrl)
        // Reaching this line means the PUT returned a 2xx status; any failure threw before it,
        // which keeps the rows for a later run.
        Debug.printLog("###", "✅ exerciseNo '$exerciseNo' zip 파일 업로드 완료")

        // 5. 업로드 성공 후 SQLite에서 해당 데이터 삭제
        Debug.printLog("###", "🔍 삭제 전 데이터 확인 - exerciseNo: '$exerciseNo'")
        val beforeDeleteCount = withContext(Dispatchers.IO) {
            beforeDeleteCount(context, exerciseNo)
        }
        Debug.printLog("###", "🔍 삭제 전 데이터 개수: $beforeDeleteCount")

        // Delete only after a successful upload. The before and after counts exist only for
        // logging and do not gate the delete.
        val deleteSuccess = withContext(Dispatchers.IO) {
            deleteSuccess(context, exerciseNo)
        }

        // The delete's Boolean result only decides which log line follows; the upload has already
        // finished either way.
        if (deleteSuccess) {
            Debug.printLog("###", "✅ exerciseNo '$exerciseNo' SQLite 데이터 삭제 완료")

            // 삭제 후 데이터 확인
            val afterDeleteCount = withContext(Dispatchers.IO) {
                afterDeleteCount(context, exerciseNo)
            }
            Debug.printLog("###", "🔍 삭제 후 데이터 개수: $afterDeleteCount")
        } else {
            Debug.printLog("###", "⚠️ exerciseNo '$exerciseNo' SQLite 데이터 삭제 실패")
        }
    }

    /**
     * 위치 데이터를 JSON 형태로 변환하여 바이트 배열로 반환
     */
    private fun createJsonFromLocationData(context: Context, locationDataList: List<Map<String, Any?>>, exerciseNo: String): ByteArray {
        Debug.printLog("###", "🔍 JSON 변환 시작 - exerciseNo: '$exerciseNo', 데이터 개수: ${locationDataList.size}")

        // One map per parsed row, in the order the rows were read.
        val dataList = mutableListOf<Map<String, Any>>()
        var extractedExerciseType: String? = null
        var extractedChallengeNo: String? = null

        // Rows whose location_json is missing or not a string are skipped silently; rows that fail
        // to parse are logged and skipped.
        locationDataList.forEach { data ->
            val locationJson = data["location_json"] as? String
            if (locationJson != null) {
                try {
                    // JSON 파싱
                    val jsonObject = JSONObject(locationJson)

                    // location_json의 모든 필드를 포함
                    val fullDataMap = mutableMapOf<String, Any>()

                    // JSON의 모든 필드를 포함
                    jsonObject.keys().forEach { key ->
                        fullDataMap[key] = jsonObject.get(key)
                    }

                    // Every key of the row's JSON is copied as is, so the uploaded list carries
                    // whatever fields were stored during tracking.
                    dataList.add(fullDataMap)

                    // exerciseType과 challengeNo 추출 (첫 번째 데이터에서)
                    if (extractedExerciseType == null && jsonObject.has("exerciseType")) {
                        // A null fallback means a present but JSON-null value stays null, so a
                        // later row can still supply it.
                        extractedExerciseType = jsonObject.optString("exerciseType", null)
                        Debug.printLog("###", "🔍 exerciseType 추출: '$extractedExerciseType'")
                    }

                    // As with exerciseType, the first row that has the key supplies the root
                    // challengeNo.
                    if (extractedChallengeNo == null && jsonObject.has("challengeNo")) {
                        extractedChallengeNo = jsonObject.optString("challengeNo", null)
                        Debug.printLog("###", "🔍 challengeNo 추출: '$extractedChallengeNo'")
                    }
                } catch (e: Exception) {
                    Debug.printLog("###", "⚠️ location_json 파싱 실패: ${e.message}")
                }
            }
        }

        Debug.printLog("###", "🔍 JSON 배열 생성 완료 - 항목 수: ${dataList.size}")

        // memberNo 조회 (없으면 빈 문자열)
        val memberNo = PreferenceUtils.getWebKeyValue(context, "memberNo") ?: ""
        Debug.printLog("###", "🔍 memberNo 조회 완료: '$memberNo'")

        // Root shape: memberNo, exerciseNo and list, plus exerciseType and challengeNo when a row
        // supplied them.
        val finalObject = mutableMapOf<String, Any>(
            "memberNo" to memberNo,
            "exerciseNo" to exerciseNo,
            "list" to dataList
        )

        // 추출한 exerciseType과 challengeNo가 있으면 추가
        extractedExerciseType?.let {
            finalObject["exerciseType"] = it
            Debug.printLog("###", "📝 root에 exerciseType 추가: '$it'")
        }

        extractedChallengeNo?.let {
            finalObject["challengeNo"] = it
            Debug.printLog("###", "📝 root에 challengeNo 추가: '$it'")
        }

        val jsonString = gson.toJson(finalObject)
        // No charset is given, so Kotlin's default of UTF-8 is used.
        return jsonString.toByteArray()
    }

    /**
     * JSON 데이터를 zip 파일로 압축
     */
    private fun compressToZip(data: ByteArray, fileName: String): ByteArray {
        Debug.printLog("###", "🔍 zip 압축 시작 - 원본 크기: ${data.size} bytes, 파일명: $fileName")

        val byteArrayOutputStream = ByteArrayOutputStream()
        // The stream must be closed before toByteArray so that the zip central directory is
        // written; reading inside the use block would give a truncated archive.
        ZipOutputStream(byteArrayOutputStream).use { zipOut ->
            val entry = ZipEntry("$fileName.json")
            // One entry is opened, written and closed; ZipOutputStream compresses it with its
            // default deflate method.
            zipOut.putNextEntry(entry)
            zipOut.write(data)
            zipOut.closeEntry()
        }

        val compressedData = byteArrayOutputStream.toByteArray()
        // Reported as a percentage saved, e.g. 1000 bytes zipped to 250 gives 75.0; an empty JSON
        // body cannot occur here because the map always serialises to at least its three root
        // keys.
        val compressionRatio = (1.0 - compressedData.size.toDouble() / data.size) * 100
        Debug.printLog("###", "🔍 zip 압축 완료 - 압축 크기: ${compressedData.size} bytes, 압축률: ${String.format("%.1f", compressionRatio)}%")

        return compressedData
    }

    /**
     * Presigned URL 조회 (API call)
     */
    private suspend fun getPresignedUrl(): String {
        Debug.printLog("###", "🔍 Presigned URL 조회 시작")
        val url = "https://api.sample.example/api/common/file/upload/url/P"
        Debug.printLog("###", "🔍 API 호출 URL: $url")

        return withContext(Dispatchers.IO) {
            fetchPresignedUrl(url)
        }
    }

    /**
     * zip 파일을 원격 서버로 업로드
     */
    private suspend fun uploadZipFile(data: ByteArray, presignedUrl: String) {
        Debug.printLog("###", "🔍 zip 파일 업로드 시작 - 크기: ${data.size} bytes")
        Debug.printLog("###", "🔍 업로드 URL: $presignedUrl")

        // Failing before the IO dispatch keeps the local rows, because the delete step is never
        // reached.
        if (presignedUrl.isBlank()) {
            throw IOException("Presigned URL is blank or empty")
        }

        withContext(Dispatchers.IO) {
            uploadZipBytes(data, presignedUrl)
        }
    }

    /**
     * Registers further commands on the same WebView: sync tests, a WorkManager status query,
     * location service checks, a location lookup, location settings, native date and time pickers
     * and an audio playback test. Except openLocationSettings and the non-Activity picker case,
     * each answers through a posted reply helper.
     */
    fun addHealthKitTestHandlers(webView: WebView) {
        // HealthKit 백그라운드 동기화 테스트 핸들러 등록
        WebAppInterfaceManager.registerHandler(webView, "testHealthKitSync") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "testHealthKitSync called")
            // The handler returns null at once; the outcome reaches the page only through the
            // posted reply below, and only after the sync has been requested.
            HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
            // The reply only says the test started; results of the sync itself are not reported
            // here.
            val res = JSONObject().apply {
                put("result", 0)
                put("message", "HealthKit 동기화 테스트 시작됨")
            }
            // JSONObject.quote wraps the whole JSON text as one escaped string literal, so it can
            // be passed as a single string argument on the page side.
            val jsonString = JSONObject.quote(res.toString())
            // WebView calls must run on its UI thread, and this handler may be invoked off it, so
            // the reply is posted rather than sent directly.
            webView.post { replyHealthKitSyncTest(webView, callbackIdOrEmpty, jsonString) }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "checkWorkManagerStatus") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "checkWorkManagerStatus called")
            // getInstance returns the WorkManager for this app; the query below reads the work
            // stored under one unique name.
            val workManager = WorkManager.getInstance(webView.context)
            // get() blocks the calling thread until WorkManager answers; the name must match the
            // unique work name used when the sync is enqueued, or the list comes back empty.
            val workInfos = workManager.getWorkInfosForUniqueWork("HealthKitBackgroundSync").get()
            // Only the first entry is reported; an empty list means nothing is scheduled under
            // that name.
            val status = if (workInfos.isNotEmpty()) {
                val workInfo = workInfos[0]
                "상태: ${workInfo.state}, ID: ${workInfo.id}"
            } else {
                "스케줄된 작업 없음"
            }
            val res = JSONObject().apply {
                put("result", 0)
                put("message", "WorkManager 상태: $status")
            }
            val jsonString = JSONObject.quote(res.toString())
            webView.post { replyWorkManagerStatus(webView, callbackIdOrEmpty, jsonString) }
            null
        }

        // Result codes used throughout: 0 means success and -1 means failure. The picker handlers
        // also use 1 for a user cancel.
        WebAppInterfaceManager.registerHandler(webView, "startHealthKitBackgroundSync") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "startHealthKitBackgroundSync called")
            try {
                // Any exception from scheduling is caught here, so the page always gets exactly
                // one reply, either success or failure.
                HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 백그라운드 동기화가 시작되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStartSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 백그라운드 동기화 시작 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStartSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "stopHealthKitBackgroundSync") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "stopHealthKitBackgroundSync called")
            try {
                // Cancelling when nothing is scheduled still reports success, as long as
                // cancelWork does not throw.
                HealthKitBackgroundSyncWorker.cancelWork(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 백그라운드 동기화가 중지되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStopSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 백그라운드 동기화 중지 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyStopSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        WebAppInterfaceManager.registerHandler(webView, "syncHealthKitOnce") { _, callbackIdOrEmpty ->
            Debug.printLog("###", "syncHealthKitOnce called")
            try {
                // Same call as testHealthKitSync and startHealthKitBackgroundSync; only the reply
                // text differs.
                HealthKitBackgroundSyncWorker.runImmediateSync(webView.context)
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "HealthKit 일회성 동기화가 시작되었습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyOnceSyncOk(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "HealthKit 일회성 동기화 시작 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyOnceSyncFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 서비스 상태 확인 핸들러
        WebAppInterfaceManager.registerHandler(webView, "isLocationServiceEnabled") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "isLocationServiceEnabled $params")
            try {
                val locationManager = webView.context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                // Location counts as on if either provider is enabled. For example, with GPS off
                // and network on, the result is 0.
                val isLocationServiceEnabled = isGpsEnabled || isNetworkEnabled

                val res = JSONObject()
                if (isLocationServiceEnabled) {
                    res.put("result", 0)
                    res.put("message", "위치 서비스가 활성화되어 있습니다")
                } else {
                    res.put("result", -1)
                    res.put("message", "위치 서비스가 비활성화되어 있습니다")
                }
                val jsonString = JSONObject.quote(res.toString())
                // Only provider switches are reported here; the app's own location permission is
                // not checked.
                webView.post { replyLocationServiceEnabled(webView, callbackIdOrEmpty, jsonString) }
            } catch (e: Exception) {
                Debug.printLog("###", "위치 서비스 상태 확인 실패: ${e.message}")
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 서비스 상태 확인에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                // Any exception, such as a missing location service, is answered with result -1
                // and the message.
                webView.post { replyLocationCheckFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 조회 핸들러 (lat/long과 accuracy 반환)
        WebAppInterfaceManager.registerHandler(webView, "getCurrentLocation") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "getCurrentLocation $params")
            val context = webView.context
            try {
                // Only fine location is checked. Without it the handler replies -1 and stops
                // before touching LocationManager.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 권한이 필요합니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    // This reply ends the handler before any location service is touched.
                    webView.post { replyLocationPermissionMissing(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                // Check if location service is available
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                val isGpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)

                // Both providers off gives an early -1 reply, so CurrentLocationHelper is only
                // called when at least one source can answer.
                if (!isGpsEnabled && !isNetworkEnabled) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "위치 서비스가 비활성화되어 있습니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    // Both providers off gives this reply and stops; the settings command can then
                    // send the user to enable one.
                    webView.post { replyLocationServiceDisabled(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                // The reply is sent from inside this callback, not on return. If both location and
                // error are null, no reply is sent at all.
                CurrentLocationHelper.getCurrentLocation(context) { location, error ->
                    if (error != null) {
                        Debug.printLog("###", "현재 위치 조회 실패: ${error.message}")
                        val res = JSONObject().apply {
                            put("result", -1)
                            put("message", "위치 조회에 실패했습니다: ${error.message}")
                        }
                        val jsonString = JSONObject.quote(res.toString())
                        // A lookup error is answered with result -1 and the error text.
                        webView.post { replyLocationLookupFailed(webView, callbackIdOrEmpty, jsonString) }
                    } else if (location != null) {
                        val res = JSONObject().apply {
                            put("result", 0)
                            put("message", "위치 조회 성공")
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("altitude", location.altitude)
                            // accuracy is in metres, as the log line below shows; altitude is
                            // passed through as reported.
                            put("accuracy", location.accuracy)
                        }
                        val jsonString = JSONObject.quote(res.toString())
                        // The success reply carries latitude, longitude, altitude and accuracy as
                        // numbers.
                        webView.post { replyLocationLookupOk(webView, callbackIdOrEmpty, jsonString) }
                        Debug.printLog("###", "현재 위치 조회 성공: ${location.latitude}, ${location.longitude}, accuracy: ${location.accuracy}m")
                    }
                }
            } catch (e: Exception) {
                Debug.printLog("###", "현재 위치 조회 실패: ${e.message}")
                e.printStackTrace()
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "위치 조회에 실패했습니다: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyLocationException(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }

        // 위치 설정 화면 열기 핸들러
        WebAppInterfaceManager.registerHandler(webView, "openLocationSettings") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "openLocationSettings $params")
            val context = webView.context
            try {
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. Without it
                // startActivity throws outside an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The handler returns the same string whether or not this succeeds; a failure is
                // only logged.
                context.startActivity(intent)
                Debug.printLog("###", "위치 설정 화면으로 이동")
            } catch (e: Exception) {
                Debug.printLog("###", "위치 설정 화면 열기 실패: ${e.message}")
                e.printStackTrace()
            }
            "Location settings opened"
        }

        // 날짜 선택 dialog 핸들러
        WebAppInterfaceManager.registerHandler(webView, "showDatePicker") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "showDatePicker $params")
            val context = webView.context
            // Dialogs need an Activity context, so any other context gets an immediate string
            // reply and no picker is shown.
            val activity = context as? android.app.Activity

            if (activity == null) {
                return@registerHandler "Context is not Activity"
            }

            // Accepted forms are "YYYY-MM-DD" and "YYYY-MM". Fewer than two parts leaves the
            // current date in place.
            val initialDate = params["initialDate"] as? String  // "2024-12-25" or "2024-12"
            val modeParam = params["mode"] as? String  // "month" for month-only mode

            // The dialogs are built on the UI thread, while the handler itself returns null right
            // away. Confirm or cancel replies later.
            activity.runOnUiThread {
                // The dialog starts from the current date, which stays in place for any part of
                // initialDate that is not applied.
                val calendar = Calendar.getInstance()

                // 초기 날짜 파싱
                if (initialDate != null) {
                    try {
                        val parts = initialDate.split("-")
                        if (parts.size >= 2) {
                            // A non-numeric part throws NumberFormatException, which the catch
                            // below logs; fields already set stay set.
                            calendar.set(Calendar.YEAR, parts[0].toInt())
                            // Calendar months are zero-based, so "2024-12" sets MONTH to 11.
                            calendar.set(Calendar.MONTH, parts[1].toInt() - 1)
                            if (parts.size == 3) {
                                // If the day part fails to parse, year and month are already set
                                // and stay applied; only the day keeps today's value.
                                calendar.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
                            }
                        }
                    } catch (e: Exception) {
                        Debug.printLog("###", "Invalid initialDate format: $initialDate")
                    }
                }

                // Any mode other than "month", including a missing one, falls through to the full
                // date picker.
                val mode = modeParam ?: "date"

                if (mode == "month") {
                    // 월 모드: 연/월만 선택 (iOS 스타일 커스텀 다이얼로그)
                    val dialog = Dialog(activity)
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    // A transparent window background lets the rounded top corners of the layout
                    // show instead of a square window frame.
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    // Main layout with rounded corners (top only)
                    val mainLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }

                    // Background with rounded corners at top
                    val backgroundDrawable = GradientDrawable().apply {
                        // The radii come in pairs for top-left, top-right, bottom-right and
                        // bottom-left, so only the top two corners are rounded.
                        cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                        setColor(0xFFFFFFFF.toInt())
                    }
                    // This drawable replaces the plain white color set above, so the color call
                    // has no lasting effect.
                    mainLayout.background = backgroundDrawable

                    // Content layout
                    val contentLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Padding values are raw pixels, not dp, so the sheet's spacing varies
                        // with screen density.
                        setPadding(40, 60, 40, 40)
                    }

                    // Title
                    val titleText = TextView(activity).apply {
                        text = "날짜 선택"
                        textSize = 20f
                        setPadding(0, 0, 0, 40)
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                    contentLayout.addView(titleText)

                    // Picker container
                    val pickerContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                    }

                    // iOS 스타일 진동 피드백
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                    // Year picker
                    val yearPicker = NumberPicker(activity).apply {
                        minValue = 1900
                        maxValue = 2100
                        // NumberPicker clamps out-of-range values to its min and max. An initial
                        // year of 1850 shows as 1900.
                        value = calendar.get(Calendar.YEAR)
                        // Blocking descendant focus stops the picker's inner text field from
                        // taking focus and raising the keyboard, so values change only by
                        // scrolling.
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                        // Each value change triggers a 10 ms vibration at default amplitude;
                        // without a vibrator service the safe call skips it.
                        setOnValueChangedListener { _, _, _ ->
                            // Vibrate on change (iOS-like feedback)
                            vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                                android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    }

                    // Month picker
                    val monthPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 12
                        // The month is shifted back from Calendar's zero-based value to 1 to 12.
                        value = calendar.get(Calendar.MONTH) + 1
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                        setOnValueChangedListener { _, _, _ ->
                            // Vibrate on change (iOS-like feedback)
                            vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                                android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    }

                    // Views are added left to right: year picker, "년", month picker, "월".
                    pickerContainer.addView(yearPicker)

                    val yearLabel = TextView(activity).apply {
                        text = "년"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(yearLabel)
                    pickerContainer.addView(monthPicker)

                    val monthLabel = TextView(activity).apply {
                        text = "월"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(monthLabel)

                    contentLayout.addView(pickerContainer)

                    // Button container
                    val buttonContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 40, 0, 0)
                    }

                    // Cancel button (iOS style - white background)
                    val cancelButton = Button(activity).apply {
                        text = "취소"
                        textSize = 16f
                        setTextColor(0xFF000000.toInt())
                        setBackgroundColor(0xFFFFFFFF.toInt())
                        // Width 0 with weight 1 gives both buttons an equal half of the row.
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            // Cancel dismisses first and then answers result 1, but only when the
                            // page supplied a callback.
                            dialog.dismiss()
                            // No callback id means the page expects no reply, so the dialog simply
                            // closes.
                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    // 1 marks a user cancel, as distinct from -1 failures.
                                    put("result", 1)
                                    put("message", "날짜 선택이 취소되었습니다")
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                webView.post { replyMonthPickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(cancelButton)

                    // Confirm button (iOS style - black background)
                    val confirmButton = Button(activity).apply {
                        text = "확인"
                        textSize = 16f
                        setTextColor(0xFFFFFFFF.toInt())
                        setBackgroundColor(0xFF000000.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            val year = yearPicker.value
                            val month = monthPicker.value
                            // This is zero-padded to match the input form. For example, year 2024
                            // and month 3 give "2024-03".
                            val selectedDate = String.format("%04d-%02d", year, month)

                            Debug.printLog("###", "Date selected (month mode): $selectedDate");
                            // The dialog is dismissed before the reply is posted, so it is gone by
                            // the time the page reacts.
                            dialog.dismiss()

                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 0)
                                    put("message", "날짜가 선택되었습니다")
                                    put("date", selectedDate)
                                    put("year", year)
                                    put("month", month)
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                // Month mode sends date, year and month, with no day field.
                                webView.post { replyMonthPickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(confirmButton)

                    contentLayout.addView(buttonContainer)
                    mainLayout.addView(contentLayout)
                    dialog.setContentView(mainLayout)

                    // The layout is set after setContentView and fills the full width, so the
                    // sheet spans the screen at the bottom.
                    dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.show()
                } else {
                    // 일반 모드: 년/월/일 모두 선택 (iOS 스타일 커스텀 다이얼로그)
                    val dialog = Dialog(activity)
                    // Full-date mode builds the same bottom sheet as month mode and adds a day
                    // picker whose range follows the selected year and month.
                    dialog.window?.setGravity(Gravity.BOTTOM)
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    // Main layout with rounded corners (top only)
                    val mainLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }

                    // Background with rounded corners at top
                    val backgroundDrawable = GradientDrawable().apply {
                        cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                        setColor(0xFFFFFFFF.toInt())
                    }
                    mainLayout.background = backgroundDrawable

                    // Content layout
                    val contentLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Bottom padding is 0 here, while the month dialog uses 40.
                        setPadding(40, 60, 40, 0)
                    }

                    // Title
                    val titleText = TextView(activity).apply {
                        text = "날짜 선택"
                        textSize = 20f
                        setPadding(0, 0, 0, 40)
                        setTypeface(null, android.graphics.Typeface.BOLD)
                    }
                    contentLayout.addView(titleText)

                    // Picker container
                    val pickerContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                    }

                    // Year picker
                    val yearPicker = NumberPicker(activity).apply {
                        minValue = 1900
                        maxValue = 2100
                        value = calendar.get(Calendar.YEAR)
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // Month picker
                    val monthPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 12
                        value = calendar.get(Calendar.MONTH) + 1
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // Day picker
                    val dayPicker = NumberPicker(activity).apply {
                        minValue = 1
                        maxValue = 31
                        // The initial max of 31 lets any start day be set before updateMonthDays
                        // trims the range.
                        value = calendar.get(Calendar.DAY_OF_MONTH)
                        descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    }

                    // 윤년 판정 및 일수 계산 함수
                    val updateMonthDays = {
                        val month = monthPicker.value
                        val year = yearPicker.value
                        val maxDays = when (month) {
                            // Gregorian leap rule: 2024 gives 29, 1900 gives 28 (divisible by 100
                            // but not by 400), and 2000 gives 29.
                            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
                            // April, June, September and November get 30 days; every other month
                            // besides February gets 31.
                            4, 6, 9, 11 -> 30
                            else -> 31
                        }
                        dayPicker.maxValue = maxDays
                        if (dayPicker.value > maxDays) dayPicker.value = maxDays
                    }

                    // iOS 스타일 진동 피드백
                    val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                    // 연/월 변경 시 일수 조정 + 진동 피드백
                    yearPicker.setOnValueChangedListener { _, _, _ ->
                        updateMonthDays()
                        // By this point updateMonthDays has re-clamped the day, e.g. moving from
                        // 31 March to April sets the day to 30, before the vibration.
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    monthPicker.setOnValueChangedListener { _, _, _ ->
                        updateMonthDays()
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                    // Day changes only vibrate, since the day range depends only on year and
                    // month.
                    dayPicker.setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }

                    // 초기 일수 설정
                    updateMonthDays()

                    // Views are added left to right: year, "년", month, "월", day, "일".
                    pickerContainer.addView(yearPicker)

                    val yearLabel = TextView(activity).apply {
                        text = "년"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(yearLabel)
                    pickerContainer.addView(monthPicker)

                    val monthLabel = TextView(activity).apply {
                        text = "월"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(monthLabel)
                    pickerContainer.addView(dayPicker)

                    val dayLabel = TextView(activity).apply {
                        text = "일"
                        setPadding(20, 0, 20, 0)
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    pickerContainer.addView(dayLabel)

                    contentLayout.addView(pickerContainer)

                    // Button container
                    val buttonContainer = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 40, 0, 0)
                    }

                    // Cancel button (iOS style - white background)
                    val cancelButton = Button(activity).apply {
                        text = "취소"
                        textSize = 16f
                        setTextColor(0xFF000000.toInt())
                        setBackgroundColor(0xFFFFFFFF.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            dialog.dismiss()
                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 1)
                                    put("message", "날짜 선택이 취소되었습니다")
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                // Full-date cancel uses its own helper but the same result 1
                                // payload as month mode.
                                webView.post { replyDayPickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(cancelButton)

                    // Confirm button (iOS style - black background)
                    val confirmButton = Button(activity).apply {
                        text = "확인"
                        textSize = 16f
                        setTextColor(0xFFFFFFFF.toInt())
                        setBackgroundColor(0xFF000000.toInt())
                        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        setPadding(20, 20, 20, 20)
                        layoutParams = params
                        setOnClickListener {
                            val year = yearPicker.value
                            val month = monthPicker.value
                            // The day picker's maximum already matches the chosen month, so the
                            // picked date always exists, e.g. February 2023 offers at most 28.
                            val day = dayPicker.value
                            // The output is zero-padded. For example, 2024, 2 and 9 give
                            // "2024-02-09".
                            val selectedDate = String.format("%04d-%02d-%02d", year, month, day)

                            Debug.printLog("###", "Date selected (full date mode): $selectedDate");
                            dialog.dismiss()

                            if (callbackIdOrEmpty != null) {
                                val res = JSONObject().apply {
                                    put("result", 0)
                                    put("message", "날짜가 선택되었습니다")
                                    put("date", selectedDate)
                                    put("year", year)
                                    put("month", month)
                                    put("day", day)
                                }
                                val jsonString = JSONObject.quote(res.toString())
                                // Full-date mode adds a day field to the keys month mode sends.
                                webView.post { replyDayPickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                            }
                        }
                    }
                    buttonContainer.addView(confirmButton)

                    contentLayout.addView(buttonContainer)
                    mainLayout.addView(contentLayout)
                    dialog.setContentView(mainLayout)

                    dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.show()
                }
            }
            null // 결과는 콜백으로 비동기 전달
        }

        // 시간 선택 dialog 핸들러
        WebAppInterfaceManager.registerHandler(webView, "showTimePicker") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "showTimePicker $params")
            val context = webView.context
            val activity = context as? android.app.Activity

            if (activity == null) {
                return@registerHandler "Context is not Activity"
            }

            // Only exactly "HH:mm" is used. Other shapes keep the current time.
            val initialTime = params["initialTime"] as? String  // "14:30" format

            activity.runOnUiThread {
                val calendar = Calendar.getInstance()

                // 초기 시간 파싱
                if (initialTime != null) {
                    try {
                        val parts = initialTime.split(":")
                        if (parts.size == 2) {
                            // Calendar is lenient by default, so out-of-range values such as 25
                            // roll over rather than throw; the hour read back is then 1.
                            calendar.set(Calendar.HOUR_OF_DAY, parts[0].toInt())
                            calendar.set(Calendar.MINUTE, parts[1].toInt())
                        }
                    } catch (e: Exception) {
                        Debug.printLog("###", "Invalid initialTime format: $initialTime")
                    }
                }

                // 진동 피드백
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                // 24시간제 시간 읽기
                val hour24 = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)

                // 12시간제 변환 (다이얼로그용)
                val isAfternoon = hour24 >= 12
                // Mapping from 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes
                // 3 PM.
                val hour12 = when {
                    hour24 == 0 -> 12
                    hour24 > 12 -> hour24 - 12
                    else -> hour24
                }

                // iOS 스타일 시간 선택 다이얼로그
                val dialog = Dialog(activity)
                // Same bottom-sheet build as the date pickers: bottom gravity, transparent window
                // and a layout rounded at the top.
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                // Main layout with rounded corners (top only)
                val mainLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(0xFFFFFFFF.toInt())
                }

                // Background with rounded corners at top
                val backgroundDrawable = GradientDrawable().apply {
                    cornerRadii = floatArrayOf(40f, 40f, 40f, 40f, 0f, 0f, 0f, 0f)
                    setColor(0xFFFFFFFF.toInt())
                }
                mainLayout.background = backgroundDrawable

                // Content layout
                val contentLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(40, 60, 40, 40)
                }

                // Title
                val titleText = TextView(activity).apply {
                    text = "시간 선택"
                    textSize = 20f
                    setPadding(0, 0, 0, 40)
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                contentLayout.addView(titleText)

                // Picker container
                val pickerContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }

                // AM/PM picker (iOS 스타일 - 처음으로)
                val ampmPicker = NumberPicker(activity).apply {
                    // Value 0 is AM and 1 is PM; the confirm handler relies on this order.
                    minValue = 0
                    maxValue = 1
                    // displayedValues shows AM and PM in place of 0 and 1, while value itself
                    // stays numeric.
                    displayedValues = arrayOf("AM", "PM")
                    value = if (isAfternoon) 1 else 0
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }
                pickerContainer.addView(ampmPicker)

                // 간격 추가
                val spacerLabel = TextView(activity).apply {
                    // An empty label used only as horizontal spacing between the AM/PM and hour
                    // pickers.
                    text = ""
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(spacerLabel)

                // Hour picker (1-12 for 12-hour format)
                val hourPicker = NumberPicker(activity).apply {
                    minValue = 1
                    maxValue = 12
                    // hour12 always lies within 1 to 12 after the mapping above, so the picker
                    // shows it unchanged.
                    value = hour12
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS

                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }

                // Minute picker
                val minutePicker = NumberPicker(activity).apply {
                    minValue = 0
                    maxValue = 59
                    value = minute
                    descendantFocusability = android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    // Minutes display with two digits, so 5 shows as "05".
                    setFormatter { value -> String.format("%02d", value) }

                    setOnValueChangedListener { _, _, _ ->
                        vibrator?.vibrate(android.os.VibrationEffect.createOneShot(10,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }

                pickerContainer.addView(hourPicker)

                val colonLabel = TextView(activity).apply {
                    text = "시"
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(colonLabel)

                pickerContainer.addView(minutePicker)

                val minuteLabel = TextView(activity).apply {
                    text = "분"
                    setPadding(20, 0, 20, 0)
                    textSize = 18f
                    gravity = Gravity.CENTER
                }
                pickerContainer.addView(minuteLabel)

                contentLayout.addView(pickerContainer)

                // Button container
                val buttonContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 40, 0, 0)
                }

                // Cancel button (iOS style - white background)
                val cancelButton = Button(activity).apply {
                    text = "취소"
                    textSize = 16f
                    setTextColor(0xFF000000.toInt())
                    setBackgroundColor(0xFFFFFFFF.toInt())
                    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(20, 20, 20, 20)
                    layoutParams = params
                    setOnClickListener {
                        dialog.dismiss()
                        if (callbackIdOrEmpty != null) {
                            val res = JSONObject().apply {
                                put("result", 1)
                                put("message", "시간 선택이 취소되었습니다")
                            }
                            val jsonString = JSONObject.quote(res.toString())
                            // Cancel answers result 1, as the date pickers do.
                            webView.post { replyTimePickerCancelled(webView, callbackIdOrEmpty, jsonString) }
                        }
                    }
                }
                buttonContainer.addView(cancelButton)

                // Confirm button (iOS style - black background)
                val confirmButton = Button(activity).apply {
                    text = "확인"
                    textSize = 16f
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundColor(0xFF000000.toInt())
                    val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(20, 20, 20, 20)
                    layoutParams = params
                    setOnClickListener {
                        // The pickers are read at click time, so the values are the ones the user
                        // last scrolled to.
                        var selectedHour12 = hourPicker.value
                        val selectedMinute = minutePicker.value
                        val ampmValue = ampmPicker.value

                        // 12시간제를 24시간제로 변환
                        var selectedHour24 = selectedHour12
                        // Converting back to 24-hour: 12 AM becomes 0, 12 PM stays 12, and 3 PM
                        // becomes 15. Other AM hours are unchanged.
                        if (ampmValue == 0) {  // AM
                            if (selectedHour12 == 12) selectedHour24 = 0
                        } else {  // PM
                            if (selectedHour12 != 12) selectedHour24 = selectedHour12 + 12
                        }

                        // Formatted as "HH:mm" in 24-hour time, the same shape accepted as
                        // initialTime. For example, 9:05 PM gives "21:05".
                        val selectedTime = String.format("%02d:%02d", selectedHour24, selectedMinute)

                        Debug.printLog("###", "Time selected: $selectedTime")

                        dialog.dismiss()

                        if (callbackIdOrEmpty != null) {
                            val res = JSONObject().apply {
                                put("result", 0)
                                put("message", "시간이 선택되었습니다")
                                put("time", selectedTime)
                                // hour is the 24-hour value and minute a number, sent alongside
                                // the formatted time string.
                                put("hour", selectedHour24)
                                put("minute", selectedMinute)
                            }
                            val jsonString = JSONObject.quote(res.toString())
                            // The reply is posted only after the dialog was dismissed above.
                            webView.post { replyTimePickerConfirmed(webView, callbackIdOrEmpty, jsonString) }
                        }
                    }
                }
                buttonContainer.addView(confirmButton)

                contentLayout.addView(buttonContainer)
                mainLayout.addView(contentLayout)
                dialog.setContentView(mainLayout)

                dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()
            }
            null // 결과는 콜백으로 비동기 전달
        }

        // TTS 음성 재생 테스트 핸들러
        WebAppInterfaceManager.registerHandler(webView, "testTTSAudio") { params, callbackIdOrEmpty ->
            Debug.printLog("###", "testTTSAudio called with params: $params")
            try {
                val audioUrl = params["audioUrl"] as? String

                // Both a missing and an empty audioUrl reply -1 and return before any service is
                // started.
                if (audioUrl.isNullOrEmpty()) {
                    val res = JSONObject().apply {
                        put("result", -1)
                        put("message", "audioUrl 파라미터가 필요합니다")
                    }
                    val jsonString = JSONObject.quote(res.toString())
                    webView.post { replyAudioUrlMissing(webView, callbackIdOrEmpty, jsonString) }
                    return@registerHandler null
                }

                val context = webView.context
                val intent = Intent(context, LocationForegroundService::class.java).apply {
                    // The action string must match what LocationForegroundService checks for, or
                    // the service will not play the audio.
                    action = "ACTION_TEST_TTS"
                    // The URL is passed unchanged in the audioUrl extra; its format is not checked
                    // here.
                    putExtra("audioUrl", audioUrl)
                }
                // startForegroundService needs API 26 or later, and the service must then call
                // startForeground promptly, or the system stops it.
                context.startForegroundService(intent)

                // Success here only means the service was asked to start, not that playback began.
                val res = JSONObject().apply {
                    put("result", 0)
                    put("message", "TTS 오디오 재생 테스트가 시작되었습니다")
                    put("audioUrl", audioUrl)
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyTtsStarted(webView, callbackIdOrEmpty, jsonString) }

            } catch (e: Exception) {
                // Any exception from building the intent or starting the service is answered with
                // result -1.
                Debug.printLog("###", "testTTSAudio 오류: ${e.message}")
                val res = JSONObject().apply {
                    put("result", -1)
                    put("message", "TTS 오디오 재생 테스트 실패: ${e.message}")
                }
                val jsonString = JSONObject.quote(res.toString())
                webView.post { replyTtsFailed(webView, callbackIdOrEmpty, jsonString) }
            }
            null
        }
    }

    /**
     * Holds the presignedUrl field from the API response body.
     */
    data class PresignedUrlResult(val presignedUrl: String)

    /**
     * Shape of the API response: a numeric code plus the result object.
     */
    data class PresignedUrlApiResponse(val code: Int, val result: PresignedUrlResult)


    private fun replyHealthKitSyncTest(view: WebView, callback: String?, s: String) {
        // The callback name is spliced into the script as is, so it must be a valid JS
        // expression naming a function; s must already be a JS literal.
        view.evaluateJavascript("$callback($s)", null)
    }

    /**
     * Posted by checkWorkManagerStatus with the first work entry's state and id, or a no-work
     * message.
     */
    private fun replyWorkManagerStatus(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by startHealthKitBackgroundSync after runImmediateSync returns.
     */
    private fun replyStartSyncOk(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by startHealthKitBackgroundSync when scheduling throws.
     */
    private fun replyStartSyncFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by stopHealthKitBackgroundSync after cancelWork returns.
     */
    private fun replyStopSyncOk(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by stopHealthKitBackgroundSync when cancelWork throws.
     */
    private fun replyStopSyncFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by syncHealthKitOnce after runImmediateSync returns.
     */
    private fun replyOnceSyncOk(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by syncHealthKitOnce when scheduling throws.
     */
    private fun replyOnceSyncFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by isLocationServiceEnabled with result 0 or -1 depending on the providers.
     */
    private fun replyLocationServiceEnabled(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when reading provider state throws.
     */
    private fun replyLocationCheckFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by getCurrentLocation when fine location is not granted.
     */
    private fun replyLocationPermissionMissing(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by getCurrentLocation when both providers are off.
     */
    private fun replyLocationServiceDisabled(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when CurrentLocationHelper reports an error.
     */
    private fun replyLocationLookupFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted with the position fields when CurrentLocationHelper returns a location.
     */
    private fun replyLocationLookupOk(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted from getCurrentLocation's outer catch.
     */
    private fun replyLocationException(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when the month-mode date dialog is cancelled.
     */
    private fun replyMonthPickerCancelled(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when the month-mode date dialog is confirmed.
     */
    private fun replyMonthPickerConfirmed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when the full-date dialog is cancelled.
     */
    private fun replyDayPickerCancelled(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    // Click handler of the date dialog: formats the picked date and reports it to the JS callback.
    private fun handleDatePicked(
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        dialog: Dialog,
        callback: String?,
        view: WebView,
        clickedView: View
    ) {
        val year = yearPicker.value
        val month = monthPicker.value
        val day = dayPicker.value

        // Zero-padded ISO-style date, e.g. year 2024, month 3, day 7 gives "2024-03-07". The
        // month value goes in as the picker holds it, with no offset applied.
        val formattedDate = String.format("%04d-%02d-%02d", year, month, day)
        Debug.printLog("###", "Date selected: $formattedDate")

        // Dismissed before the callback is built, so the dialog closes even if building the
        // result throws.
        dialog.dismiss()

        // With a null callback the date is only logged and the dialog closed; nothing is sent
        // to the page.
        callback?.let { cb ->
            val resultObj = JSONObject()
            // A result of 0 marks a successful pick in the payload sent to JS.
            resultObj.put("result", 0)
            resultObj.put("message", "날짜가 선택되었습니다")
            resultObj.put("date", formattedDate)
            resultObj.put("year", year)
            resultObj.put("month", month)
            resultObj.put("day", day)

            // The whole JSON text is quoted, so the JS callback receives one string argument,
            // not an object, and must parse it itself. Quoting also escapes the Korean message
            // and any quotes so the script stays valid.
            val quotedJson = JSONObject.quote(resultObj.toString())
            // evaluateJavascript must run on the WebView's thread; posting keeps this correct
            // even if the click arrives from elsewhere.
            view.post {
                replyDayPickerConfirmed(view, cb, quotedJson)
            }
        }
    }

    /**
     * Posted when a full date is confirmed, from the full-date dialog or from handleDatePicked.
     */
    private fun replyDayPickerConfirmed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when the time dialog is cancelled.
     */
    private fun replyTimePickerCancelled(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted when a time is confirmed, with the 24-hour time string.
     */
    private fun replyTimePickerConfirmed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted by testTTSAudio when audioUrl is missing or empty.
     */
    private fun replyAudioUrlMissing(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted after the foreground service start request returns.
     */
    private fun replyTtsStarted(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Posted from testTTSAudio's catch.
     */
    private fun replyTtsFailed(view: WebView, callback: String?, s: String) =
        view.evaluateJavascript("$callback($s)", null)

    /**
     * Counts the rows still stored for exerciseNo; 0 means the delete removed them all.
     */
    suspend fun afterDeleteCount(context: Context, exerciseNo: String): Int {
        // Counts by loading every remaining row and taking the list size.
        return LocationDataDBHelper.getInstance(context)
            .getLocationData(exerciseNo).size
    }

    /**
     * Counts the rows stored for exerciseNo before deletion, for comparison with countAfterDelete.
     */
    suspend fun beforeDeleteCount(
        context: Context,
        exerciseNo: String
    ): Int {
        return LocationDataDBHelper.getInstance(context)
            .getLocationData(exerciseNo).size
    }

    /**
     * Returns the helper's delete result for exerciseNo; exceptions are not caught here.
     */
    suspend fun deleteSuccess(
        context: Context,
        exerciseNo: String
    ): Boolean {
        return LocationDataDBHelper.getInstance(context)
            .deleteLocationData(exerciseNo)
    }

    /**
     * Reports the result to the page by calling the JavaScript function named by callback with one
     * quoted JSON string; result is 1 when both exercise permissions are granted, 0 otherwise, -1 on
     * error.
     */
    suspend fun checkHealthPermissions(
        permissions: Set<Permission>,
        exercisePermission: Permission,
        exerciseLocationPermission: Permission,
        webView: WebView,
        callback: String?
    ) {
        try {
            // Reads the shared store set by the checkHealthPermission handler, so this method
            // depends on that handler having run first.
            val healthDataStore = WebAppCommandsManager.healthDataStore
            if (healthDataStore == null) {
                val errorResponse = JSONObject().apply {
                    put("result", -1)
                    put("hasPermission", false)
                    put("error", "HealthDataStore not initialized")
                }
                // The JSON is quoted into a JavaScript string literal, so the callback receives a
                // string it must parse, not an object.
                val escapedResponse = JSONObject.quote(errorResponse.toString())
                // evaluateJavascript must run on the WebView's thread, so the call is posted rather
                // than made from the coroutine.
                webView.post {
                    webView.evaluateJavascript(
                        "$callback($escapedResponse)",
                        null
                    )
                }
                // Without this return the null store would be dereferenced below and the page would
                // get a second callback from the catch block.
                return
            }

            // getGrantedPermissions suspends and returns the subset of the asked permissions that
            // are currently granted.
            val grantedPermissions = healthDataStore.getGrantedPermissions(permissions)
            val hasExercisePermission = exercisePermission in grantedPermissions
            val hasLocationPermission = exerciseLocationPermission in grantedPermissions
            // Despite the name, this is true only when both the exercise and the exercise-location
            // permission are granted.
            val hasAnyPermission = hasExercisePermission && hasLocationPermission

            Debug.printLog("###", "운동 데이터 권한: ${if (hasExercisePermission) "있음" else "없음"}")
            Debug.printLog("###", "운동 위치 데이터 권한: ${if (hasLocationPermission) "있음" else "없음"}")

            val response = JSONObject().apply {
                // result is 1 only when both are granted, e.g. exercise granted without location
                // gives result 0 with hasExercisePermission true. This command uses 1, not 0, for
                // success.
                put("result", if (hasAnyPermission) 1 else 0)
                put("hasPermission", hasAnyPermission)
                put("hasExercisePermission", hasExercisePermission)
                put("hasLocationPermission", hasLocationPermission)
            }

            val escapedResponse = JSONObject.quote(response.toString())
            webView.post {
                webView.evaluateJavascript(
                    "$callback($escapedResponse)",
                    null
                )
            }
        } catch (e: Exception) {
            Debug.printLog("###", "checkHealthPermission error: ${e.message}")
            val errorResponse = JSONObject().apply {
                put("result", -1)
                put("hasPermission", false)
                // A null exception message makes put drop the key, so the error field may be absent.
                put("error", e.message)
            }
            val escapedResponse = JSONObject.quote(errorResponse.toString())
            webView.post {
                webView.evaluateJavascript(
                    "$callback($escapedResponse)",
                    null
                )
            }
        }
    }

    suspend fun loadExerciseNumbers(context: Context): List<String> {
        // Any database error is logged and turned into an empty list, so callers cannot tell failure
        // from no data.
        return try {
            val exerciseNumbers = LocationDataDBHelper.getInstance(context).getAllExerciseNumbers()
            exerciseNumbers
        } catch (e: Exception) {
            Debug.printLog("###", "❌ exerciseNo 목록 조회 오류: ${e.message}")
            emptyList()
        }
    }

    suspend fun fetchPresignedUrl(urlCallback: String): String = withContext(Dispatchers.IO) {
        // A new client is built per call, and the GET asks for a JSON response.
        val client = OkHttpClient()

        val request = Request.Builder().url(urlCallback).get().addHeader("Accept", "application/json").build()

        val response = client.newCall(request).execute()

        Debug.printLog("###", "🔍 HTTP 응답 상태코드: ${response.code}")

        // A non-2xx HTTP status throws before the body is read.
        if (!response.isSuccessful) throw IOException("Unexpected response code: ${response.code}")

        // string() reads the whole body once; a missing body throws.
        val responseBody = response.body?.string() ?: throw IOException("Empty response body")

        Debug.printLog("###", "🔍 API 응답: $responseBody")

        try {
            // Gson fills Kotlin fields without null checks, so a body lacking "result" leaves it
            // null and the access below throws NullPointerException, which the catch then handles.
            val apiResponse = WebAppCommandsManager.gson.fromJson(
                responseBody,
                WebAppCommandsManager.PresignedUrlApiResponse::class.java
            )

            Debug.printLog("###", "🔍 파싱된 apiResponse: $apiResponse")

            // The API's own code field must be 200, separate from the HTTP status checked above.
            if (apiResponse.code != 200) throw IOException("API returned non-200 code: ${apiResponse.code}")

            val presignedUrl = apiResponse.result.presignedUrl
            Debug.printLog("###", "🔍 추출된 presignedUrl: $presignedUrl")

            if (presignedUrl.isBlank()) throw IOException("Presigned URL is blank. Response: $responseBody")

            return@withContext presignedUrl
        } catch (e: Exception) {
            // JSON 파싱 실패시 원본 응답 확인
            Debug.printLog("###", "❌ JSON 파싱 실패: ${e.message}")
            Debug.printLog("###", "❌ 원본 응답: $responseBody")

            // JSONObject로 재시도
            try {
                // Errors thrown by the checks above, such as a non-200 code, also land here, so
                // this fallback repeats the same checks and fails again in the same way.
                val json = JSONObject(responseBody)
                val code = json.getInt("code")
                Debug.printLog("###", "🔍 JSONObject code: $code")

                if (code != 200) throw IOException("API returned non-200 code: $code")

                val resultObj = json.getJSONObject("result")
                val presignedUrl = resultObj.getString("presignedUrl")
                Debug.printLog("###", "🔍 JSONObject로 추출한 presignedUrl: $presignedUrl")

                if (presignedUrl.isBlank()) throw IOException("Presigned URL is blank in JSON response. Response: $responseBody")

                return@withContext presignedUrl
            } catch (jsonException: Exception) {
                Debug.printLog("###", "❌ JSONObject 파싱도 실패: ${jsonException.message}")
                // The final exception keeps the first failure, e, as its cause rather than the
                // fallback's own error.
                throw IOException("Failed to parse presigned URL from response: $responseBody", e)
            }
        }
    }

    /**
     * Returns the stored rows for exerciseNo as column-name maps; exceptions propagate to the caller.
     */
    suspend fun locationDataArray(
        context: Context,
        exerciseNo: String
    ): List<Map<String, Any?>> {
        return LocationDataDBHelper.getInstance(context)
            .getLocationData(exerciseNo)
    }

    /**
     * Samsung Health 권한 요청 함수
     */
    suspend fun runSamsungHealthPermissionRequest(activity: MainActivity, permSet: Set<Permission>) {
        // Every path, including failure, ends in exactly one handleHealthPermissionResult call.
        try {
            val healthDataStore = HealthDataService.getStore(activity)
        
            // 권한 확인
            val granted = healthDataStore.getGrantedPermissions(permSet)
        
            // Skips the permission dialog when everything is already granted.
            if (granted.containsAll(permSet)) {
                // 이미 모든 권한이 있음
                WebAppCommandsManager.handleHealthPermissionResult(true, "")
            } else {
                // 권한 요청
                val result = healthDataStore.requestPermissions(permSet, activity)
            
                // 모든 권한이 허용 목록에 포함되어 있는지 확인
                val containsAll = result.containsAll(permSet)
                // Partial grants count as failure: every requested permission must be in the result.
                WebAppCommandsManager.handleHealthPermissionResult(containsAll, "")
            }
        
        } catch (e: Exception) {
            Debug.printLog("###", "Error requesting Samsung Health permission: ${e.message}")
            // A null exception message is replaced so the error text is never null.
            WebAppCommandsManager.handleHealthPermissionResult(false, e.message ?: "알 수 없는 오류")
        }
    }

    suspend fun syncLocationTracking(activity: MainActivity, webView: WebView, callback: String?) {
        try {
            // Uploads every stored exercise before replying; failures of single exercises are
            // logged inside and do not reach this catch.
            WebAppCommandsManager.uploadAllExerciseLocationData(activity)
            Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")

            val resultJson = JSONObject()
            resultJson.put("result", 0)
            resultJson.put("message", "위치 데이터 동기화가 성공적으로 완료되었습니다")

            // JSON 문자열을 콜백에 전달
            val jsonString = resultJson.toString()
            val escapedJson = JSONObject.quote(jsonString)
            webView.post {
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
            e.printStackTrace()

            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("message", "위치 데이터 동기화 중 오류가 발생했습니다: ${e.message}")
            // A null exception message makes put drop "error", leaving only result and message.
            resultJson.put("error", e.message)

            // JSON 문자열을 콜백에 전달
            val jsonString = resultJson.toString()
            val escapedJson = JSONObject.quote(jsonString)
            webView.post {
                webView.evaluateJavascript("$callback($escapedJson)", null)
            }
        }
    }

    /**
     * 운동 데이터를 업로드하는 메서드
     */
    suspend fun onLocationTrackingStopped(activity: MainActivity) {
        try {
            // 모든 운동 종류의 위치 데이터를 업로드
            WebAppCommandsManager.uploadAllExerciseLocationData(activity)
            Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")
        } catch (e: Exception) {
            // The stop reply was already posted before this ran, so upload errors are only logged.
            Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Sends the whole archive as one PUT body to a presigned URL; the URL itself carries the
     * authorization, so no auth header is added.
     */
    suspend fun uploadZipBytes(data: ByteArray, presignedUrl: String) {
        withContext(Dispatchers.IO) {
            // Each call creates its own client, and the blocking call runs on the IO dispatcher.
            val client = OkHttpClient()
            val requestBody = data.toRequestBody("application/zip".toMediaType())
            val putRequest = Request.Builder()
                .url(presignedUrl)
                .put(requestBody)
                .build()
            // execute() blocks, hence the IO dispatcher; any non-2xx code surfaces as IOException to
            // the caller.
            val response = client.newCall(putRequest).execute()
            Debug.printLog("###", "🔍 업로드 응답 상태코드: ${response.code}")
            // The caller deletes the rows only after this check passes.
            if (!response.isSuccessful) throw IOException("Upload failed with response code: ${response.code}")
            Debug.printLog("###", "✅ zip 파일 업로드 성공")
        }
    }

    /**
     * Receives the Naver login outcome. Success continues with a profile request; failure and
     * error both send a result -1 object with empty id and email to naverSignInCallback, and the
     * HTTP status, error code and message are only logged.
     */
    class NaverLoginCallback : OAuthLoginCallback {
        override fun onSuccess() {
            Log.i("TEST", "네이버 로그인 성공")

            // 사용자 정보 요청
            val nidOAuthLogin = NidOAuthLogin()
            // The profile result arrives in NaverProfileLoginCallback, which sends the final
            // answer.
            nidOAuthLogin.callProfileApi(NaverProfileLoginCallback())
        }

        override fun onFailure(httpStatus: Int, message: String) {
            Log.e("TEST", "네이버 로그인 실패: $message")

            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("type", "naver")
            resultJson.put("id", "")
            resultJson.put("email", "")

            // Each failure object already uses the "result" key that the stored callback reads.
            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e("TEST", "네이버 로그인 에러: $message")

            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("type", "naver")
            resultJson.put("id", "")
            resultJson.put("email", "")

            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        }
    }

    /**
     * Turns the profile response into the final sign-in answer: result 0 with id and email when a
     * profile is present, otherwise result -1.
     */
    class NaverProfileLoginCallback : NidProfileCallback<NidProfileResponse> {
        override fun onSuccess(result: NidProfileResponse) {
            result.profile?.let { profile ->
                Log.i(
                    "TEST",
                    "네이버 사용자 정보 요청 성공\n회원번호: ${profile.id}\n이메일: ${profile.email}\n이름: ${profile.name}"
                )

                // 콜백으로 성공 결과 전달
                val resultJson = JSONObject()
                resultJson.put("result", 0)
                resultJson.put("type", "naver")
                // A missing id or email becomes an empty string.
                resultJson.put("id", profile.id ?: "")
                resultJson.put("email", profile.email ?: "")

                WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
            } ?: run {
                // 프로필 정보가 없는 경우
                val resultJson = JSONObject()
                // A response without a profile counts as a failure even though the request itself
                // succeeded.
                resultJson.put("result", -1)
                resultJson.put("type", "naver")
                resultJson.put("id", "")
                resultJson.put("email", "")

                WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
            }
        }

        override fun onFailure(httpStatus: Int, message: String) {
            Log.e("TEST", "네이버 사용자 정보 요청 실패: $message")

            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("type", "naver")
            resultJson.put("id", "")
            resultJson.put("email", "")

            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e("TEST", "네이버 사용자 정보 요청 에러: $message")

            val resultJson = JSONObject()
            resultJson.put("result", -1)
            resultJson.put("type", "naver")
            resultJson.put("id", "")
            resultJson.put("email", "")

            WebAppCommandsManager.naverSignInCallback?.invoke(resultJson)
        }
    }
}
