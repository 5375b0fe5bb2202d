/*
 * Hosts a Compose screen around a WebViewModule and bridges the web page to native features:
 * runtime permissions, step counting, location tracking, health records, push and deep-link
 * navigation, and an OAuth round trip through a Custom Tab. URLs from launch intents, onNewIntent,
 * AppsFlyer callbacks and the app-wide deepLinkFlow are screened by isAppDeepLink, then written to
 * viewModel.pushUrl or loaded straight into the main WebView. Native results return to the page by
 * evaluating JavaScript on the main WebView, either a caller-named callback or fixed functions
 * such as onGpsUpdate. The WebView and child container are set only after MainScreen reports them,
 * so later paths depend on that composition.
 */
package com.pelrerio.platform

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.appsflyer.AppsFlyerConversionListener
import com.pelrerio.platform.impl.WebAppCommandsManager
import com.pelrerio.platform.service.FcmMessagingService
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.service.StepCounterManager
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import com.pelrerio.platform.ui.view.MainScreen
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.viewmodel.HealthMainViewModel
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.CustomWebViewClient
import com.samsung.android.sdk.health.data.HealthDataService
import com.dortalor.basic2.lib.WebViewHandler
import com.dortalor.basic2.utils.Debug
import com.dortalor.basic2.webview.BasicWebChromeClient
import com.dortalor.basic2.webview.WebViewModule
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

//AppsFlyer 연동 관련
class MainActivity :
        ComponentActivity(),
        WebViewHandler,
        AppsFlyerConversionListener {

    /**
     * APP_WEB_HOSTS is the allow-list that isAppHostUri compares lowercased hosts against; the
     * three entries cover dev, staging and production, and a URL whose host is not in the set is
     * rejected even over https.
     */
    companion object {
        private const val REQUEST_CODE_ACTIVITY_RECOGNITION = 1001

        // 앱 웹 페이지 호스트 (개발/스테이징/운영)
        private val APP_WEB_HOSTS = setOf("m.dev.app.example", "m.stg.app.example", "m.app.example")
    }

    /**
     * viewModels() scopes MainViewModel to this activity, so pushUrl and locationManager outlive a
     * configuration change while the plain fields below are rebuilt with a new activity instance.
     */
    val viewModel: MainViewModel by viewModels()
    /**
     * Assigned in onCreate before collectResponse runs; any read before that assignment throws
     * UninitializedPropertyAccessException because the property is lateinit.
     */
    internal lateinit var healthMainViewModel: HealthMainViewModel
    /**
     * Stays null until MainScreen's onWebViewCreated fires; every reply to the page goes through
     * webView?.post, so a result produced while this is null reaches no JavaScript at all.
     */
    internal var webView: WebViewModule? = null
    /**
     * Set through onChildWebViewContainerCreated; addNewWebView, removeNewWebView and
     * getTopWebView all read it and throw if called before the container has been reported.
     */
    internal lateinit var childWebViewContainer: FrameLayout

    // 퍼미션 요청 콜백 (WebView에서 호출된 callback 함수명)
    private var permissionCallback: String? = null
    /**
     * Holds the type of the most recent requestPermission call, 1, 2 or 3 as documented on that
     * method, or any other value the caller passed.
     */
    private var permissionType: Int = 0

    // Safe area bottom inset 값 (px 단위)
    private var safeAreaBottom: Int = 0

    // StepCounterManager 인스턴스 추가
    private var stepCounterManager: StepCounterManager? = null

    // 가민 OAuth용 Custom Tab 관리
    private var garminCustomTabsIntent: androidx.browser.customtabs.CustomTabsIntent? = null

    /**
     * Activity-result launchers have to be registered while the activity is being created, so they
     * are field initializers; the file-chooser result is handed to the main WebView's chrome
     * client, which must be a BasicWebChromeClient for the cast to succeed.
     */
    private val fileChooserLauncher =
            registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts
                            .StartActivityForResult()
            ) { result ->
                (webView?.webChromeClient as BasicWebChromeClient)
                        .handleFileChooserResult(result.resultCode, result.data)
            }

    /**
     * Kept apart from permissionCallback so a location request does not overwrite a pending
     * notification or activity-recognition callback, and vice versa.
     */
    private var locationPermissionCallback: String? = null

    /**
     * Delivers the ACCESS_FINE_LOCATION answer to the JavaScript function named in
     * locationPermissionCallback; if no name was stored, the let block is skipped and the answer
     * is discarded.
     */
    private val locationPermissionLauncher =
            registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts
                            .RequestPermission()
            ) { isGranted ->
                locationPermissionCallback?.let { callback ->
                    val resultJson =
                            org.json.JSONObject().apply {
                                // resultCode is 0 for both outcomes, so the page must read status
                                // to tell a grant from a denial.
                                put("resultCode", 0)
                                put("status", if (isGranted) "granted" else "denied")
                                put(
                                        "message",
                                        if (isGranted) "Location permission granted"
                                        else "Location permission denied"
                                )
                            }
                    // quote turns the JSON text into a JavaScript string literal:
                    // {"resultCode":0,"status":"denied",...} becomes
                    // "{\"resultCode\":0,\"status\":\"denied\",...}", so the callback receives a
                    // string it must parse, not an object.
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())

                    // 새로운 WebViewModule의 post 메서드 사용하여 JavaScript 함수 호출
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }

                    // Clearing the name means a second answer without a new
                    // requestLocationPermission call reports nothing.
                    locationPermissionCallback = null
                }
            }

    /**
     * Handles the POST_NOTIFICATIONS answer; it shares permissionCallback with the
     * activity-recognition launcher, so a second requestPermission call before the user answers
     * replaces the function that will be invoked.
     */
    private val notificationPermissionLauncher =
            registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts
                            .RequestPermission()
            ) { isGranted ->
                permissionCallback?.let { callback ->
                    val resultJson =
                            org.json.JSONObject().apply {
                                put("resultCode", 0)
                                put("status", if (isGranted) "granted" else "denied")
                                put(
                                        "message",
                                        if (isGranted) "Permission granted" else "Permission denied"
                                )
                            }
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())

                    // 새로운 WebViewModule의 post 메서드 사용하여 JavaScript 함수 호출
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }

                    // Reset after posting, so the stored name serves exactly one answer.
                    permissionCallback = null
                }
            }

    /**
     * Same reply shape as the notification launcher, with one extra step: a grant starts step
     * counting immediately instead of waiting for the next onCreate.
     */
    private val activityRecognitionPermissionLauncher =
            registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts
                            .RequestPermission()
            ) { isGranted ->
                permissionCallback?.let { callback ->
                    val resultJson =
                            org.json.JSONObject().apply {
                                put("resultCode", 0)
                                put("status", if (isGranted) "granted" else "denied")
                                put(
                                        "message",
                                        if (isGranted) "Permission granted" else "Permission denied"
                                )
                            }
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())

                    // 새로운 WebViewModule의 post 메서드 사용하여 JavaScript 함수 호출
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }

                    permissionCallback = null

                    // ACTIVITY_RECOGNITION 권한이 승인되면 StepCounter 서비스 초기화
                    if (isGranted) {
                        Debug.printLog(
                                "###",
                                "✅ ACTIVITY_RECOGNITION 권한이 승인되었습니다. StepCounter 매니저를 초기화합니다."
                        )
                        // initializeStepCounterService checks ACTIVITY_RECOGNITION again itself;
                        // after this grant that check passes and the sensor service is started.
                        initializeStepCounterService()
                    }
                }
            }

    /**
     * Order matters in onCreate: step counting, window flags, health view model, launch intent,
     * flow collectors, Compose content, and collectResponse last because it reads
     * healthMainViewModel.
     */
    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Debug.printLog("###", "MainActivity onCreate - Android SDK: ${android.os.Build.VERSION.SDK_INT}")

        // StepCounter 서비스 초기화 (ACTIVITY_RECOGNITION 권한이 있는 경우에만)
        // ACTIVITY_RECOGNITION은 Android Q (API 29)부터 선택적 권한
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On API 29 and above counting starts here only if the permission is already held;
            // otherwise the page has to ask through requestPermission type 3, whose grant path
            // calls initializeStepCounterService.
            if (checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                initializeStepCounterService()
            } else {
                Debug.printLog("###", "ACTIVITY_RECOGNITION 권한이 없습니다. requestPermissions 인터페이스를 통해 권한을 요청하세요.")
            }
        } else {
            // Android Q 미만에서는 ACTIVITY_RECOGNITION 권한이 필요없음
            initializeStepCounterService()
        }

        // 컷아웃(노치) 영역 처리 설정
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            val layoutParams = window.attributes
            // SHORT_EDGES lets the window lay out into a display cutout on the short screen edges,
            // matching the transparent bars and edge-to-edge layout set further down.
            layoutParams.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // The health data store is obtained once per onCreate and handed to HealthMainViewModel
        // together with this activity.
        val healthDataStore = HealthDataService.getStore(this)

        // 초기화
        healthMainViewModel = HealthMainViewModel(healthDataStore, this)

        val launchIntent = intent
        // The launch intent is handled once here; onResume inspects the same intent again for an
        // OAuth callback, which is why handlePushOrDeepLinkIntent clears intent.data after
        // consuming one.
        handlePushOrDeepLinkIntent(launchIntent)

        // Only the token is logged; the exception argument is ignored.
        FcmMessagingService.getPushToken(this) { token, exception ->
            Debug.printLog("###", "FCM token: $token")
        }

        // LocationManager 초기화
        viewModel.initializeLocationManager(this)

        // SharedFlow를 통한 Deep Link 수신
        lifecycleScope.launch {
            // Each deep link passes three checks in order: links outside the app hosts are
            // dropped, links arriving during tracking or a paused workout are dropped so the
            // workout page is not replaced, and the rest are loaded.
            PelreRioApp.deepLinkFlow.collectLatest { deepLink ->
                Debug.printLog("###", "Deep link received via SharedFlow: $deepLink")

                // 위치 추적 상태 확인
                val isTracking = viewModel.locationManager?.getTrackingStatus() ?: false
                // A paused workout blocks navigation as well: isTracking false with isPaused true
                // still takes the blocking branch.
                val isPaused = viewModel.locationManager?.isPaused ?: false

                // 운동 기록 중이 아닐 때만 페이지 이동
                if (!isAppDeepLink(deepLink)) {
                    Debug.printLog("###", "Ignored deep link outside app hosts: $deepLink")
                } else if (!isTracking && !isPaused) {
                    // Relative links get the origin of the page currently shown if it is an app
                    // host, otherwise the dev origin; for example "/run/5" while a staging page is
                    // open becomes the staging scheme and host followed by "/run/5".
                    val url = if (deepLink.startsWith("http")) deepLink else "${currentAppOrigin()}$deepLink"
                    // The URL is both recorded in pushUrl and loaded directly on the WebView's
                    // queue, so navigation does not wait for pushUrl to be observed.
                    viewModel.pushUrl.value = url
                    webView?.post { webView?.loadUrl(url) }
                } else {
                    Debug.printLog("###", "⚠️ GPS 운동 기록 중(tracking: $isTracking, paused: $isPaused)이므로 Deep Link 페이지 이동을 차단합니다: $deepLink")
                }
            }
        }

        // GPS 데이터 수신 (SharedFlow 사용)
        lifecycleScope.launch {
            // gpsDataJson is spliced into the script without quoting, so it has to be valid
            // JavaScript object text; onGpsUpdate receives an object, unlike the permission
            // callbacks, which receive a quoted string.
            PelreRioApp.gpsDataFlow.collectLatest { gpsDataJson ->
                Debug.printLog("###", "📱 GPS 데이터 수신 via SharedFlow: $gpsDataJson")

                // The local copy lets Kotlin smart-cast the mutable property and keeps the same
                // instance inside the block run on the UI thread.
                val webView = webView
                if (webView != null) {
                    // evaluateJavascript must run on the UI thread; runOnUiThread executes inline
                    // when already on it and posts otherwise.
                    runOnUiThread {
                        try {
                            // 강력한 디버깅을 위한 JavaScript 실행
                            val jsCommand = "javascript:" +
                                "if(typeof onGpsUpdate === 'function') { " +
                                "onGpsUpdate($gpsDataJson); " +
                                "} else { " +
                                "console.log('onGpsUpdate function not found'); " +
                                "}"

                            // The typeof guard keeps a page without onGpsUpdate from throwing; in
                            // that case console.log runs and the result passed to this lambda is
                            // the string "null".
                            webView.evaluateJavascript(jsCommand) { result ->
                                Debug.printLog("###", "✅ onGpsUpdate JavaScript 함수 호출 완료 결과: $result")
                            }
                        }
                        catch (e: Exception) {
                            Debug.printLog("###", "❌ JavaScript 실행 중 예외 발생: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Updates that arrive before the WebView exists are logged and lost; nothing
                    // here buffers them for later delivery.
                    Debug.printLog("###", "⚠️ WebView가 아직 준비되지 않음")
                }
            }
        }

        // 앱 상태 변경 수신 (SharedFlow 사용)
        lifecycleScope.launch {
            // isInForeground is interpolated as the literal true or false, so
            // onLocationTrackingEvent receives a JavaScript boolean.
            PelreRioApp.appForegroundFlow.collectLatest { isInForeground ->
                Debug.printLog("###", "📱 앱 상태 변경 수신 via SharedFlow: $isInForeground")

                val webView = webView
                if (webView != null) {
                    runOnUiThread {
                        try {
                            // 앱 상태 변경 JavaScript 함수 호출
                            val jsCommand = "javascript:" +
                                "if(typeof onLocationTrackingEvent === 'function') { " +
                                "onLocationTrackingEvent($isInForeground); " +
                                "} else { " +
                                "console.log('onLocationTrackingEvent function not found'); " +
                                "}"

                            webView.evaluateJavascript(jsCommand) { result ->
                                Debug.printLog("###", "✅ onLocationTrackingEvent JavaScript 함수 호출 완료 결과: $result")
                            }
                        }
                        catch (e: Exception) {
                            Debug.printLog("###", "❌ JavaScript 실행 중 예외 발생: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                } else {
                    Debug.printLog("###", "⚠️ WebView가 아직 준비되지 않음")
                }
            }
        }

        // Edge-to-edge is enabled first and then the bar colors and flags are set by hand; the
        // SideEffect inside setContent applies the same settings again after every recomposition.
        enableEdgeToEdge()

        // With decorFitsSystemWindows false the content draws behind the status and navigation
        // bars, so the page relies on getSafeAreaBottom to keep controls clear of the bottom bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 상태바와 네비게이션 바 명시적 설정
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Android 10+ (API 29+) 대응
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Turning off contrast enforcement stops the system from drawing a translucent scrim
            // behind a three-button navigation bar, keeping it fully transparent.
            window.isNavigationBarContrastEnforced = false
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
        }

        // The deprecated flags keep the fullscreen, stable layout on API levels where WindowCompat
        // alone does not apply it.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
                (android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        // Safe area bottom 계산 - 네비게이션 바 높이 직접 측정
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only navigationBars.bottom feeds safeAreaBottom; it is in pixels and is 0 when no
            // bar sits at the bottom edge, such as gesture-free layouts with a side navigation
            // bar.
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            // 네비게이션 바 높이를 safe area bottom으로 직접 사용
            safeAreaBottom = navigationBars.bottom

            Debug.printLog("###", "Safe area bottom calculated: ${safeAreaBottom}px")

            // Returning the insets unchanged leaves them unconsumed, so Compose content still
            // receives them after this listener records the value.
            insets
        }

        // 새로운 Compose UI 설정
        setContent {
            Basic2sampleTheme {
                // Inside setContent, this is the activity, so context is MainActivity and later
                // casts to ComponentActivity and Activity succeed.
                val context = this

                // WebViewModule 생성
                val webViewModule = remember {
                    // remember keeps one WebViewModule across recompositions of this content; a
                    // recreated activity composes again and builds a new module.
                    WebViewModule(context)
                }

                // 상태바와 네비게이션 바 스타일 실시간 조정
                SideEffect {
                    // SideEffect runs after every successful recomposition, so these window
                    // settings are re-applied each time the content recomposes.
                    val window = (context as ComponentActivity).window
                    val navbarController =
                            androidx.core.view.WindowCompat.getInsetsController(
                                    window,
                                    window.decorView
                            )

                    // 투명 설정 유지 - 전체 화면 경험
                    window.statusBarColor = android.graphics.Color.TRANSPARENT
                    window.navigationBarColor = android.graphics.Color.TRANSPARENT

                    // Android 10+ 대응
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        @Suppress("NewApi")
                        window.isNavigationBarContrastEnforced = false
                    }

                    @Suppress("DEPRECATION")
                    window.decorView.apply {
                        // The flags are ORed into the current value, adding LAYOUT_HIDE_NAVIGATION
                        // while keeping whatever onCreate already set.
                        systemUiVisibility =
                                systemUiVisibility or
                                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }

                    // 하단 네비게이션 바 버튼 색상 조정 (원래대로 라이트 모드로 복원)
                    navbarController.isAppearanceLightStatusBars = true
                    // Light appearance selects dark icons on both bars whatever the system theme,
                    // which suits a light page behind transparent bars.
                    navbarController.isAppearanceLightNavigationBars = true
                }

                // 메인 화면 표시
                MainScreen(
                        webView = webViewModule,
                        viewModel = viewModel,
                        webViewHandler = this,
                        onWebViewCreated = { moduleInstance ->
                            // WebView가 새로 생성되었을 때만 초기화
                            // Configuration Change 시에는 기존 WebView가 재사용되므로 초기화 건너뜀
                            if (webView == null) {
                                Debug.printLog("###", "🆕 WebView 최초 생성 및 초기화")
                                // The first module reported becomes the main WebView; any later
                                // report only logs, so the client, settings, cookies and handlers
                                // below are applied exactly once per activity instance.
                                webView = moduleInstance

                                webView!!.apply {
                                    // CustomWebViewClient receives this activity twice, once as
                                    // the Activity and once as the handler, plus the shared
                                    // MainViewModel.
                                    webViewClient =
                                            CustomWebViewClient(this.context as Activity, this@MainActivity, viewModel, this@MainActivity)
                                    settings.apply {
                                        useWideViewPort = true
                                        loadWithOverviewMode = true
                                        javaScriptEnabled = true
                                        domStorageEnabled = true
                                        databaseEnabled = true
                                        // Multiple windows are off; additional pages are shown
                                        // through addNewWebView from the WebViewHandler interface
                                        // instead.
                                        setSupportMultipleWindows(false)
                                        allowFileAccess = true
                                        allowContentAccess = true
                                        // Compatibility mode lets an https page load some http
                                        // subresources rather than blocking all mixed content.
                                        mixedContentMode =
                                                android.webkit.WebSettings
                                                        .MIXED_CONTENT_COMPATIBILITY_MODE
                                    }

                                    // CookieManager 설정 - WebView 내 쿠키 저장 활성화
                                    // WebView와 네이티브 앱 간 동일한 CookieManager 인스턴스 공유
                                    CookieManager.getInstance().apply {
                                        // 모든 도메인에서 쿠키 허용
                                        setAcceptCookie(true)

                                        // 모든 리소스에 대한 third-party 쿠키 허용 (공유 CookieManager 사용)
                                        setAcceptThirdPartyCookies(moduleInstance, true)

                                        // 쿠키 데이터를 저장소에 반영
                                        flush()

                                        // Logs only whether cookies exist per app origin, never
                                        // their values.
                                        logCurrentCookies("Main WebView")
                                    }
                                    Log.v("###", "WebView CookieManager initialized and existing cookies restored")
                                }

                                // WebView 디버깅 활성화
                                if (android.os.Build.VERSION.SDK_INT >=
                                                android.os.Build
                                                        .VERSION_CODES.KITKAT
                                ) {
                                    // Remote debugging of web contents is switched on only when
                                    // the installed app carries FLAG_DEBUGGABLE.
                                    WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                                }

                                // WebView 명령 핸들러 등록
                                WebAppCommandsManager.registerDefaultHandlers(webView!!)
                                // The same two handler sets are registered for each child WebView
                                // in addNewWebView, so commands behave alike in main and child
                                // pages.
                                WebAppCommandsManager.addHealthKitTestHandlers(webView!!)
                            } else {
                                // When the lambda is called with a module while webView is already
                                // set, nothing is reconfigured and the current page stays loaded.
                                Debug.printLog("###", "🔄 WebView 재사용 (Configuration Change) - 초기화 건너뜀")
                                Debug.printLog("###", "   현재 URL: ${webView?.url}")
                            }
                        },
                        onChildWebViewContainerCreated = { container ->
                            childWebViewContainer = container
                        },
                        getTopWebView = { getTopWebView() ?: webViewModule }
                )
            }
        }

        // Called after healthMainViewModel is assigned; calling it earlier in onCreate would throw
        // on the lateinit read.
        collectResponse()
    }

    /**
     * repeatOnLifecycle(STARTED) starts the inner collection each time the activity reaches
     * STARTED and cancels it when the activity stops, so responses are handled only while the
     * activity is visible.
     */
    private fun collectResponse() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // SUCCESS and every value other than WAITING are forwarded the same way, with
                    // true and the raw value; WAITING is not forwarded, and every value, WAITING
                    // included, is followed by resetPermissionResponse.
                    healthMainViewModel.permissionResponse.collect { response ->
                        if (response.first == "SUCCESS") {
                            Log.v("TEST", "SUCCESS")
                            // HealthKit 매니저로부터 권한 결과 전달 받기
                            WebAppCommandsManager.handleHealthPermissionResult(true, response.first)
                        } else if (response.first == "WAITING") {
                        } else {
                            Log.v("TEST", "PERMISSION_RESULT")
                            // HealthKit 매니저로부터 권한 결과 전달 받기
                            WebAppCommandsManager.handleHealthPermissionResult(true, response.first)
                        }
                        healthMainViewModel.resetPermissionResponse()
                    }
                }
            }
        }
    }

    /**
     * The intent is handled before setIntent, so when handlePushOrDeepLinkIntent clears data for
     * an OAuth callback the stored intent already lacks it and onResume does not process the
     * callback again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Debug.printLog("###", "onNewIntent")
        handlePushOrDeepLinkIntent(intent)
        setIntent(intent)
    }

    /**
     * Precedence is fixed: an OAuth callback in the data URI wins and returns early, then
     * push_url, then the url query parameter of the data URI; a push_url present makes the data
     * URI's url parameter ignored.
     */
    private fun handlePushOrDeepLinkIntent(intent: Intent) {
        Debug.printLog("###", "handlePushOrDeepLinkIntent start")
        // 기존 커스텀 딥링크는 push_url로 처리
        val pushUrl = intent.getStringExtra("push_url")
        val dataUri = intent.data?.toString()

        // Garmin OAuth 콜백 처리
        if (!dataUri.isNullOrEmpty() && isGarminCallbackUrl(dataUri)) {
            Debug.printLog("###", "Garmin OAuth callback detected in intent: $dataUri")
            handleGarminOAuthCallback(dataUri)
            // Clearing data stops onResume, which reads the same intent, from handling the
            // callback a second time.
            intent.data = null
            return
        }

        if (!pushUrl.isNullOrEmpty()) {
            Debug.printLog("###", "MainActivity received push_url: $pushUrl")
            if (isAppDeepLink(pushUrl)) {
                // Navigation happens through pushUrl here rather than a direct loadUrl, unlike the
                // deepLinkFlow collector.
                viewModel.pushUrl.value = pushUrl
            } else {
                Debug.printLog("###", "Ignored push_url outside app hosts: $pushUrl")
            }
        } else if (!dataUri.isNullOrEmpty()) {
                Debug.printLog("###", "MainActivity received dataUri: $dataUri")
                // app-link deep link 처리
                // AndroidManifest에서 intent-filter로 처리되는 app-link deep link
                // URL의 url 파라미터에서 실제 URL 추출
                val uri = android.net.Uri.parse(dataUri)
                // getQueryParameter decodes the value: a data URI ending in "?url=%2Frun%2F5"
                // yields "/run/5", which isAppDeepLink accepts as a relative path; a missing
                // parameter yields "" and nothing happens.
                val deepLink = uri.getQueryParameter("url") ?: ""
                Debug.printLog("###", "Extracted deep link: $deepLink")

                if (deepLink.isNotEmpty()) {
                    if (isAppDeepLink(deepLink)) {
                        viewModel.pushUrl.value = deepLink
                    } else {
                        Debug.printLog("###", "Ignored deep link outside app hosts: $deepLink")
                    }
                }
        }
    }

    /** Garmin OAuth 콜백 URL 확인 */
    private fun isGarminCallbackUrl(url: String): Boolean {
        // uri.path excludes the query, so a callback carrying "?code=..." still has a path
        // starting with "/watchCallback"; the scheme must be http or https and the host one of
        // APP_WEB_HOSTS.
        val uri = android.net.Uri.parse(url)
        return isAppHostUri(uri) && (uri.path ?: "").startsWith("/watchCallback")
    }

    /** 앱 딥링크 URL 확인 (앱 호스트의 URL 또는 상대 경로) */
    private fun isAppDeepLink(url: String): Boolean {
        // Paths starting with a single slash are accepted without a host check; "//" is excluded
        // because a protocol-relative URL names its own host, and backslashes are excluded as
        // well.
        if (url.startsWith("/") && !url.startsWith("//") && !url.contains("\\")) {
            return true
        }
        // Everything else must parse with an http or https scheme and an allowed host; a custom
        // scheme or another host returns false.
        return isAppHostUri(android.net.Uri.parse(url))
    }

    private fun currentAppOrigin(): String {
        val uri = webView?.url?.let { android.net.Uri.parse(it) }
        // Falls back to the dev origin when there is no WebView, no URL yet, or the page is on a
        // host outside APP_WEB_HOSTS.
        return if (uri != null && isAppHostUri(uri)) "${uri.scheme}://${uri.host}" else "https://m.dev.app.example"
    }

    private fun isAppHostUri(uri: android.net.Uri): Boolean {
        // Scheme and host are lowercased, so "HTTPS" and an upper-case host still match; a URI
        // without a host returns false at once.
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase() ?: return false
        return (scheme == "https" || scheme == "http") && host in APP_WEB_HOSTS
    }

    /**
     * Foreground step listening stops here, while the background counting service started by
     * initializeStepCounterService keeps running.
     */
    override fun onPause() {
        super.onPause()
        // 백그라운드로 전환 시 실시간 걸음수 리스닝은 중지 (UI 업데이트만)
        // 백그라운드 서비스는 계속 동작
        stepCounterManager?.stopForegroundListening()
        Debug.printLog("###", "📱 백그라운드로 전환 시 실시간 걸음수 리스닝 중지")

        // 쿠키 데이터 저장
        try {
            // flush writes in-memory cookies to persistent storage so a session survives if the
            // process is killed while paused.
            CookieManager.getInstance().flush()
            Log.v("###", "Cookies saved on onPause()")
        } catch (e: Exception) {
            Log.e("###", "Failed to save cookies on onPause(): ${e.localizedMessage}")
        }
    }

    override fun onResume() {
        super.onResume()
        Debug.printLog("###", "🔄 MainActivity onResume - 포어그라운드 복귀")

        // 가민 OAuth 콜백 처리
        val launchIntent = intent
        // The current intent is inspected again here; after handling, setIntent(null) leaves
        // nothing for the next onResume, and the safe calls cope with that null.
        launchIntent?.data?.toString()?.let { dataUri ->
            if (isGarminCallbackUrl(dataUri)) {
                Debug.printLog("###", "Garmin OAuth callback detected on resume: $dataUri")
                handleGarminOAuthCallback(dataUri)
                // 처리 후 intent를 클리어하여 중복 처리 방지
                setIntent(null)
            }
        }

        // 포어그라운드 복귀 시 혹시 놓친 걸음수가 있으면 업데이트
        stepCounterManager?.updateStepCount()
        // 실시간 걸음수 리스닝 시작 (포어그라운드 상태일 때만)
        stepCounterManager?.startForegroundListening()
        // 서비스 상태 확인 및 재시작
        stepCounterManager?.checkAndRestartService()
        // updateStepCount runs before startForegroundListening, so missed steps are applied before
        // live updates resume.
        Debug.printLog("###", "📱 포어그라운드 복귀 시 걸음수 업데이트 및 실시간 리스닝 시작")

        // 운동 기록 중이라면 WebView 상태 동기화
        viewModel.locationManager?.let { locationManager ->
            if (locationManager.getTrackingStatus() && !locationManager.isPaused) {
                Debug.printLog("###", "🔄 운동 추적 중이므로 웹뷰와 상태 동기화 실행")
                // Only an active, unpaused workout triggers a sync; a paused workout is skipped.
                syncCurrentTrackingStateToWebView()
            } else {
                Debug.printLog("###", "📱 운동 추적 중이 아니므로 동기화 건너뜀")
            }
        }
    }

    /** 현재 운동 추적 상태를 웹뷰와 동기화 */
    private fun syncCurrentTrackingStateToWebView() {
        // The sync is delegated to LocationForegroundService through an intent; this method only
        // sends the request, and any exception from startService is caught and logged.
        try {
            Debug.printLog("###", "🚀 포어그라운드 복귀 시 WebView 동기화 요청")

            // 서비스의 onStartCommand에서 동기화 요청을 처리하도록 Intent로 요청
            val intent =
                    Intent(
                            this,
                            LocationForegroundService::class.java
                    )
            // The action string has to match the one LocationForegroundService checks in
            // onStartCommand, or the request is ignored.
            intent.action = "ACTION_SYNC_WEBVIEW"
            startService(intent)

            Debug.printLog("###", "✅ LocationForegroundService에 WebView 동기화 요청 전송 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "❌ WebView 동기화 요청 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Location tracking is stopped whenever this activity is destroyed, whereas the step counter
     * only stops listening and its service keeps counting.
     */
    override fun onDestroy() {
        viewModel.locationManager?.stopLocationTracking()
        Log.v("###", "Location tracking stopped in MainActivity.onDestroy()")

        // StepCounter 서비스는 보존 (백그라운드 걸음수 추적은 계속)
        // 단순히 실시간 리스닝만 중지 (UI 업데이트 중단)
        stepCounterManager?.stopForegroundListening()
        Debug.printLog(
                "###",
                "MainActivity.onDestroy() - 실시간 리스닝 중지, 백그라운드 서비스는 계속 동작"
        )

        // 쿠키 데이터 저장 - 앱 종료 전 세션 쿠키 영속화
        try {
            CookieManager.getInstance().flush()
            Log.v("###", "Cookies saved on onDestroy()")
        } catch (e: Exception) {
            Log.e("###", "Failed to save cookies on onDestroy(): ${e.localizedMessage}")
        }
        // super.onDestroy is called last, after tracking is stopped and cookies are flushed.
        super.onDestroy()
    }

    // 새로운 WebView 생성
    override fun addNewWebView(webView: WebView) {
        Debug.printLog("###", "addNewWebView")
        // The tag is the child count before adding, i.e. the new view's index: the first child
        // gets tag 0, the second tag 1.
        val childWebView = webView.apply { tag = childWebViewContainer.childCount }

        // Mirrors the main WebView's settings; no WebViewClient is set here, so any client the
        // caller attached is kept.
        childWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // 자식 WebView를 위한 CookieManager 설정
        // Main WebView와 동일한 CookieManager를 사용하여 세션 일관성 유지
        CookieManager.getInstance().apply {
            // 모든 도메인에서 쿠키 허용
            setAcceptCookie(true)

            // 자식 WebView에서도 third-party 쿠키 허용 (공유 CookieManager 사용)
            setAcceptThirdPartyCookies(childWebView, true)

            // 쿠키 데이터를 저장소에 반영
            flush()

            logCurrentCookies("Child WebView")
        }
        Log.v("###", "Child WebView CookieManager initialized and existing cookies restored")

        // Apply centralized WebView handlers same as main WebView
        WebAppCommandsManager.registerDefaultHandlers(childWebView)
        // Registering handlers before addView means the child can answer commands as soon as its
        // page runs.
        WebAppCommandsManager.addHealthKitTestHandlers(childWebView)

        // The newest child is added last and so becomes the top view that getTopWebView returns.
        childWebViewContainer.addView(childWebView)
    }

    override fun removeNewWebView(webView: WebView) {
        Debug.printLog("###", "removeNewWebView")
        // 핸들러 매니저에서 WebView 핸들러 제거
        WebAppCommandsManager.clearHandlers(webView)
        // Handlers are cleared before the view leaves the container, so WebAppCommandsManager
        // holds no entry for a detached view.
        childWebViewContainer.removeView(webView)
    }

    // 파일 선택기 처리
    override fun startFileChooser(intent: Intent) {
        // The chooser result comes back through fileChooserLauncher, which always forwards it to
        // the main WebView's chrome client.
        fileChooserLauncher.launch(intent)
    }

    // 최상위 WebView 반환(ChildWebView가 존재할 경우)
    internal fun getTopWebView(): WebViewModule? {
        // With two children the last index is 1, so getChildAt(1) is returned; a child that is not
        // a WebViewModule yields null, and MainScreen's getTopWebView lambda then falls back to
        // the main module.
        return if (childWebViewContainer.childCount > 0) {
            val topChild =
                    childWebViewContainer.getChildAt(childWebViewContainer.childCount - 1)
                            as? WebViewModule
            topChild
        } else {
            webView
        }
    }

    /**
     * Only logs the new configuration and whether the main WebView still exists; nothing is
     * reloaded or resized here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Debug.printLog("###", "🔄 onConfigurationChanged 호출됨")
        Debug.printLog("###", "   screenWidthDp: ${newConfig.screenWidthDp}")
        Debug.printLog("###", "   screenHeightDp: ${newConfig.screenHeightDp}")
        Debug.printLog("###", "   orientation: ${newConfig.orientation}")
        Debug.printLog("###", "   smallestScreenWidthDp: ${newConfig.smallestScreenWidthDp}")

        // WebView가 존재하는지 확인
        webView?.let {
            Debug.printLog("###", "   WebView 존재함 - 레이아웃 유지됨")
        }
                ?: run { Debug.printLog("###", "   ⚠️ WebView가 null 상태") }
    }

    // App 열릴 때 WebView로 전달하기 위해 AppsFlyerConversionListener interface 구현
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        Debug.printLog("###", "AppsFlyer onConversionDataSuccess")

        // A non-string af_dp fails the safe cast and becomes null, so the deep link is ignored.
        val afDp = conversionData?.get("af_dp") as? String

        // OneLink deep link 처리
        if (!afDp.isNullOrEmpty() && isAppDeepLink(afDp)) {
            // pushUrl is written on the UI thread, and only when af_dp passes isAppDeepLink.
            runOnUiThread {
                Debug.printLog("###", "AppsFlyer OneLink deep link received: $afDp")
                viewModel.pushUrl.value = afDp
            }
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Debug.printLog("###", "Conversion data failed: $errorMessage")
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        Debug.printLog("###", "AppsFlyer onAppOpenAttribution")

        // Deep link attribution data 처리
        attributionData?.get("af_dp")?.let { deepLinkUrl ->
            if (deepLinkUrl.isNotEmpty()) {
                // Any non-empty af_dp from app-open attribution is written to pushUrl on the UI
                // thread.
                runOnUiThread {
                    Debug.printLog("###", "App open attribution deep link: $deepLinkUrl")
                    viewModel.pushUrl.value = deepLinkUrl
                }
            }
        }
    }

    override fun onAttributionFailure(errorMessage: String?) {
        Debug.printLog("###", "Attribution failure: $errorMessage")
    }

    /** 로그인 결과 처리 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 9001 is forwarded whatever resultCode is; data may be null, for example
            // when the user cancels.
            9001 -> { // Google Sign-In
                // WebAppCommandsManager에 결과 전달
                WebAppCommandsManager.handleGoogleSignInResult(data)
            }
        }
    }

    /** 위치 권한 요청 */
    fun requestLocationPermission(callback: String?) {
        // 새 ACCESS_FINE_LOCATION 권한 요청
        val fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION

        // When already granted, the callback is answered immediately and no state is stored.
        if (checkSelfPermission(fineLocationPermission) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // 이미 권한이 있으면 바로 콜백 호출
            val resultJson =
                    org.json.JSONObject().apply {
                        put("resultCode", 0)
                        put("status", "granted")
                        put("message", "Location permission granted")
                    }
            val jsonArg = org.json.JSONObject.quote(resultJson.toString())
            webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
        } else {
            // 권한 요청
            locationPermissionCallback = callback
            // The system dialog answers asynchronously through locationPermissionLauncher, which
            // reads the stored callback name.
            locationPermissionLauncher.launch(fineLocationPermission)
        }
    }

    /**
     * 일반 권한 요청 (requestPermissions 인터페이스용) @param type 1:notifications, 2:GPS,
     * 3:ACTIVITY_RECOGNITION @param callback JavaScript 콜백 함수명
     */
    fun requestPermission(type: Int, callback: String?) {
        // Both values are stored before the type is checked, so an unknown type leaves the
        // callback stored with nothing invoked.
        this.permissionCallback = callback // 콜백 저장
        this.permissionType = type // 타입 저장

        when (type) {
            1 -> { // notifications
                // Notifications need a runtime grant only from API 33; below that the request is
                // answered as granted without asking.
                if (android.os.Build.VERSION.SDK_INT >=
                                android.os.Build.VERSION_CODES.TIRAMISU
                ) {
                    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                                    android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        val resultJson =
                                org.json.JSONObject().apply {
                                    put("resultCode", 0)
                                    put("status", "granted")
                                    put("message", "Permission granted")
                                }
                        val jsonArg = org.json.JSONObject.quote(resultJson.toString())
                        webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
                        this.permissionCallback = null
                    } else {
                        notificationPermissionLauncher.launch(
                                android.Manifest.permission.POST_NOTIFICATIONS
                        )
                        // The request is marked right after launch, before the user answers,
                        // because launch returns immediately.
                        PreferenceUtils.markNotificationRequested(this)
                    }
                } else {
                    val resultJson =
                            org.json.JSONObject().apply {
                                put("resultCode", 0)
                                put("status", "granted")
                                put("message", "Permission granted (Android < 13)")
                            }
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
                    this.permissionCallback = null
                }
            }
            2 -> { // GPS
                val fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION
                if (checkSelfPermission(fineLocationPermission) ==
                                android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    val resultJson =
                            org.json.JSONObject().apply {
                                put("resultCode", 0)
                                put("status", "granted")
                                put("message", "Location permission granted")
                            }
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
                } else {
                    // Type 2 goes through requestLocationPermission, which answers via
                    // locationPermissionCallback; permissionCallback stays set in this branch.
                    requestLocationPermission(callback)
                }
            }
            3 -> { // ACTIVITY_RECOGNITION (Android 플랫폼)
                // ACTIVITY_RECOGNITION은 Android Q (API 29)부터 존재
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // On API 29 and above, a missing grant opens the system dialog, whose answer
                    // also starts step counting when granted.
                    if (checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) ==
                                    android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        val resultJson =
                                org.json.JSONObject().apply {
                                    put("resultCode", 0)
                                    put("status", "granted")
                                    put("message", "Permission granted")
                                }
                        val jsonArg = org.json.JSONObject.quote(resultJson.toString())
                        webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
                        this.permissionCallback = null
                    } else {
                        // ACTIVITY_RECOGNITION 권한 요청 (Android Q 이상)
                        activityRecognitionPermissionLauncher.launch(
                                android.Manifest.permission.ACTIVITY_RECOGNITION
                        )
                    }
                } else {
                    // Android Q 미만에서는 ACTIVITY_RECOGNITION 권한이 필요없음
                    val resultJson =
                            org.json.JSONObject().apply {
                                put("resultCode", 0)
                                put("status", "granted")
                                put("message", "Permission granted (Android < 10)")
                            }
                    val jsonArg = org.json.JSONObject.quote(resultJson.toString())
                    webView?.post { webView?.evaluateJavascript("$callback($jsonArg)", null) }
                    this.permissionCallback = null
                }
            }
        }
    }

    /** Safe area bottom inset 값 반환 */
    fun getSafeAreaBottom(): Int {
        // Pixel value from the latest insets pass; it is 0 until the first insets reach the decor
        // view.
        return safeAreaBottom
    }

    /** 가민 OAuth를 Custom Tab에서 실행 */
    fun openGarminOAuthInCustomTab(url: String): Boolean {
        // Returns false when building or launching the Custom Tab throws, for example when no app
        // can open the URL.
        return try {
            Debug.printLog("###", "Opening Garmin OAuth in Custom Tab: $url")

            // Custom Tab Intent 생성
            garminCustomTabsIntent =
                    androidx.browser.customtabs.CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .setUrlBarHidingEnabled(true)
                            .build()

            // Custom Tab 실행
            garminCustomTabsIntent?.launchUrl(this, android.net.Uri.parse(url))
            true
        } catch (e: Exception) {
            Debug.printLog("###", "Failed to open Custom Tab for Garmin OAuth: ${e.message}")
            false
        }
    }

    /** 가민 OAuth 콜백 처리 - Custom Tab에서 리다이렉션을 감지하여 메인 WebView로 전달 */
    fun handleGarminOAuthCallback(callbackUrl: String) {
        // The callback URL is loaded in the main WebView so the page completes the OAuth flow,
        // then MainActivity is started again to come back from the Custom Tab.
        Debug.printLog("###", "Garmin OAuth callback received: $callbackUrl")


        // 메인 WebView에서 콜백 URL 로드
        webView?.post {
            webView?.loadUrl(callbackUrl)
            Debug.printLog("###", "Loaded callback URL in main WebView: $callbackUrl")
        }

        // Custom Tab 상태 정리
        garminCustomTabsIntent = null

        // Custom Tab Activity 종료 및 메인 액티비티로 돌아가기
        try {
            // 현재 Custom Tab이 실행 중인지 확인
            val activityManager =
                    getSystemService(android.content.Context.ACTIVITY_SERVICE) as
                            ActivityManager
            // The running-task lookup only feeds a log line; it does not influence whether
            // MainActivity is started.
            val runningTasks = activityManager.getRunningTasks(1)

            if (runningTasks.isNotEmpty()) {
                val topActivity = runningTasks[0].topActivity
                Debug.printLog("###", "Current task: ${topActivity?.className}")
            }

            // MainActivity로 포커스 돌려주기
            val intent = Intent(this, MainActivity::class.java)
            // These flags make the start aim at the task holding MainActivity; any exception here
            // is caught and logged, and the posted callback load still runs.
            intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            Debug.printLog("###", "MainActivity brought to foreground to close Custom Tab")
        } catch (e: Exception) {
            Debug.printLog("###", "Failed to bring MainActivity to foreground: ${e.message}")
        }
    }

    /**
     * 🍪 쿠키 상태 로깅
     * CookieManager에 저장된 쿠키 데이터 확인
     * WebView와 네이티브 앱에서 동일한 세션 공유 여부 검증
     */
    internal fun logCurrentCookies(context: String) {
        // Only the presence of cookies is logged, never their values, and any CookieManager
        // exception is caught.
        try {
            CookieManager.getInstance().apply {
                if (hasCookies()) {
                    Log.v("###", "$context: CookieManager has stored cookies")
                    // 개발 환경별 쿠키 확인
                    val devUrl = "https://m.dev.app.example"
                    val stagingUrl = "https://m.stg.app.example"
                    val prodUrl = "https://m.app.example"

                    // Each app origin is queried separately, so the log shows which environments
                    // hold a session.
                    for (domain in listOf(devUrl, devUrl, stagingUrl, prodUrl)) {
                        val cookies = getCookie(domain)
                        if (!cookies.isNullOrEmpty()) {
                            Log.v("###", "$context: Cookies present for $domain")
                        }
                    }
                } else {
                    Log.v("###", "$context: No cookies found")
                }
            }
        } catch (e: Exception) {
            Log.e("###", "$context: Error checking cookies: ${e.localizedMessage}")
        }
    }

    fun getHealthRecords(
        type: String,
        startDate: String,
        endDate: String,
        workoutTypes: List<String> = emptyList(),
        completion: (JSONObject) -> Unit
    ) {
        // Pure delegation: the completion receives whatever JSONObject HealthMainViewModel
        // produces for the type, date range and workout types.
        healthMainViewModel.getHealthRecords(
            type, startDate, endDate, workoutTypes, completion
        )
    }

    /**
     * 권한 요청 결과 처리
     * ACTIVITY_RECOGNITION 권한 결과 포함
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Request code 1003 results are passed to WebAppCommandsManager; empty grantResults,
            // as when the request is cancelled, count as a denial.
            1003 -> {
                // ACTIVITY_RECOGNITION 권한 요청 결과
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    Debug.printLog(
                        "###",
                        "ACTIVITY_RECOGNITION permission granted via WebAppCommandsManager"
                    )
                    // WebAppCommandsManager에 결과 전달
                    WebAppCommandsManager.handleActivityRecognitionPermissionResult(true)
                } else {
                    Debug.printLog(
                        "###",
                        "ACTIVITY_RECOGNITION permission denied via WebAppCommandsManager"
                    )
                    // WebAppCommandsManager에 결과 전달
                    WebAppCommandsManager.handleActivityRecognitionPermissionResult(false)
                }
            }
        }
    }

    /**
     * StepCounter 서비스 초기화: ACTIVITY_RECOGNITION 권한이 있을
     * 때만 서비스 시작
     */
    private fun initializeStepCounterService() {
        // Called from onCreate and from the activity-recognition grant; any exception during setup
        // is caught and logged, leaving the activity running.
        try {
            Debug.printLog("###", "🚶 StepCounterManager 초기화 시작")

            // StepCounterManager 초기화
            stepCounterManager = StepCounterManager.getInstance(this)

            // ACTIVITY_RECOGNITION은 Android Q (API 29)부터만 체크
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // 권한 확인
                if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.ACTIVITY_RECOGNITION
                        ) !=
                                PackageManager.PERMISSION_GRANTED
                ) {
                    Debug.printLog(
                        "###",
                        "❌ ACTIVITY_RECOGNITION 권한이 없습니다. 권한 승인 후 서비스를 시작할 수 있습니다."
                    )
                    // The return happens after stepCounterManager is assigned, so onPause and
                    // onResume still call it even though counting never started.
                    return
                } else {
                    Debug.printLog("###", "✅ ACTIVITY_RECOGNITION 권한이 있습니다.")
                }
            }

            // 걸음수 센서 확인 및 서비스 시작
            stepCounterManager?.let { manager ->
                if (manager.isStepCounterAvailable()) {
                    Debug.printLog("###", "✅ STEP_COUNTER 센서 사용 가능")

                    // 포어그라운드 서비스로 백그라운드 걸음수 추적 시작
                    manager.startStepCounting()
                    Debug.printLog("###", "✅ 걸음수 측정 포그라운드 서비스 시작됨")
                } else {
                    // Without a STEP_COUNTER sensor the manager is kept but no counting service is
                    // started.
                    Debug.printLog("###", "❌ STEP_COUNTER 센서 사용 불가능")
                }
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ StepCounterManager 초기화 실패: ${e.message}")
            e.printStackTrace()
        }
    }
}
