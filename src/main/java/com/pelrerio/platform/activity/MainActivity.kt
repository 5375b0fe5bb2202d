/*
 * Hosts the app's web content: a Compose screen with one main WebView, a stack of child WebViews
 * above it, and a splash overlay that stays at least 5 seconds. URLs from push intents, data URIs
 * and the deep-link flow are checked against serviceHosts, then parked in viewModel.pushUrl or
 * loaded into the WebView. Commands from webViewCommandFlow and permission answers become
 * JavaScript calls in a WebView. The webView field is set once by initializeMainWebView, and
 * getTopWebView picks the newest child or falls back to it. A watch OAuth flow opens a Custom Tab,
 * and its /watchCallback URL is loaded back into the main WebView.
 */
package com.pelrerio.platform.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.HealthConnectManager
import com.pelrerio.platform.manager.WebInterfaceManager
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.service.FcmMessagingService
import com.pelrerio.platform.ui.components.DebugFloatingButton
import com.pelrerio.platform.ui.components.SystemBarState
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import com.pelrerio.platform.ui.view.SplashScreen
import com.pelrerio.platform.ui.view.WebViewScreen
import com.pelrerio.platform.utils.PreferenceUtils
import com.pelrerio.platform.viewmodel.MainViewModel
import com.pelrerio.platform.web.PelreRioWebChromeClient
import com.pelrerio.platform.web.PelreRioWebView
import com.pelrerio.platform.web.PelreRioWebViewClient
import com.pelrerio.platform.web.WebViewHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * Implements WebViewHandler so the web layer can push and pop child WebViews and start file
 * pickers through this activity. The result launchers below are registered as property
 * initializers, so they exist before onCreate runs.
 */
class MainActivity : ComponentActivity(), WebViewHandler {
    /**
     * Shared with WebViewScreen and SplashScreen. Its pushUrl is where this activity parks URLs
     * taken from intents, deep links and the OAuth callback.
     */
    val viewModel: MainViewModel by viewModels()

    // File Chooser
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        (webView?.webChromeClient as? PelreRioWebChromeClient)
            ?.handleFileChooserResult(result.resultCode, result.data)
    }

    // Google Sign-In - WebInterfaceManager로 위임
    private val googleSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        WebInterfaceManager.handleGoogleSignInResult(result.data)
    }

    // 위치 권한 요청
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        locationPermissionCallback?.let {
            // Answers the JavaScript function whose name requestLocationPermission saved. If no
            // name was saved, the result is dropped.
            sendPermissionResultToWeb(it, if (isGranted) "granted" else "denied", if (isGranted) "Location permission granted" else "Location permission denied")
            // Clearing the name keeps a repeated result from calling the same JS function twice.
            locationPermissionCallback = null
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permissionCallback?.let {
            // Same pattern for the notification request made by requestPermission type 1, using
            // permissionCallback.
            sendPermissionResultToWeb(it, if (isGranted) "granted" else "denied", if (isGranted) "Permission granted" else "Permission denied")
            permissionCallback = null
        }
    }

    /**
     * Name of the JS function waiting for the notification result. It is held from the launch
     * until the result arrives.
     */
    private var permissionCallback: String? = null
    private var permissionType: Int = 0
    /**
     * JS callback name waiting for the location result. A second request made before the first
     * returns overwrites it, so only the latest caller hears back.
     */
    private var locationPermissionCallback: String? = null
    /**
     * One-shot hook: onResume invokes it once and then clears it. Registering again replaces any
     * pending one.
     */
    private var onResumeCallback: (() -> Unit)? = null
    /**
     * Holds the Custom Tab intent while the OAuth page is open. handleGarminOAuthCallback clears
     * it.
     */
    private var garminCustomTabsIntent: CustomTabsIntent? = null
    /**
     * Set when onCreate finishes early as a duplicate launcher entry, so that onDestroy skips
     * stopping the shared location tracking.
     */
    private var isLauncherDuplicate = false

    /**
     * Main WebView, null until Compose creates it. Because of that, callers reach it through ?.
     * and post, and some also park the URL in viewModel.pushUrl.
     */
    private var webView: PelreRioWebView? = null
    /**
     * Bottom navigation-bar inset in pixels, written by the insets listener in setupEdgeToEdge. It
     * stays 0 until the first insets pass.
     */
    var safeAreaBottom: Int = 0
        private set
    /**
     * Set from WebViewScreen's callback. addNewWebView, removeNewWebView and getTopWebView throw
     * UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var childWebViewContainer: FrameLayout

    fun registerOnResumeCallback(callback: () -> Unit) {
        onResumeCallback = callback
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("[App]").d("MainActivity onCreate - Android SDK: ${Build.VERSION.SDK_INT}")
        // Detects a launcher tap that would stack a second MainActivity on an existing task: the
        // activity is not the task root, the action is MAIN and the category is LAUNCHER.
        if (!isTaskRoot &&
            intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
            Intent.ACTION_MAIN == intent?.action) {
            
            val pushUrl = intent?.getStringExtra("push_url")
            val dataUri = intent?.data?.toString()
            
            // Only a bare launch counts as a duplicate. A launch carrying a push_url extra or a
            // data URI still goes on, so its URL gets handled.
            if (pushUrl.isNullOrEmpty() && dataUri.isNullOrEmpty()) {
                Timber.tag("[App]").d("MainActivity: 런처 재진입 감지 - 기존 태스크 복원, 새 Activity 생성 중단")
                isLauncherDuplicate = true
                // Returning right after finish skips all setup below, so this instance creates no
                // launchers hookup, flows or WebView.
                finish()
                return
            }
        }

        // Hands the sign-in launcher to WebInterfaceManager. Its result returns through
        // googleSignInLauncher to handleGoogleSignInResult.
        WebInterfaceManager.setGoogleSignInLauncher(googleSignInLauncher)

        HealthConnectManager.init(this)

        // Handles the launching intent now. A URL it accepts lands in viewModel.pushUrl before any
        // WebView exists.
        handlePushOrDeepLinkIntent(intent)
        
        // Only logs the token; the error argument is ignored.
        FcmMessagingService.getPushToken(this) { token, error ->
            Timber.tag("[App]").d("FCM token: $token")
        }

        // Both collectors run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        collectDeepLinkFlow()
        collectWebViewCommandFlow()
        // Runs before setContent so the first frame already draws behind the system bars.
        setupEdgeToEdge()

        setContent {
            Basic2sampleTheme {
                val view = remember { PelreRioWebView(this) }
                // Reading the SystemBarState flows as Compose state makes a change re-run the
                // effect below.
                val isStatusBarIconDark = SystemBarState.isStatusBarIconDark.collectAsState()
                val isNavigationBarIconDark = SystemBarState.isNavigationBarIconDark.collectAsState()

                // Re-runs whenever either flag changes. A true flag selects a light-appearance
                // bar, which means dark icons.
                LaunchedEffect(isStatusBarIconDark.value, isNavigationBarIconDark.value) {
                    val window = this@MainActivity.window
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.isAppearanceLightStatusBars = isStatusBarIconDark.value
                    insetsController.isAppearanceLightNavigationBars = isNavigationBarIconDark.value
                }

                val showSplash = remember { mutableStateOf(true) }
                val gifCompleted = remember { mutableStateOf(false) } // GIF 재생 완료 여부
                // Captured once, on first composition. The minimum splash time counts from here,
                // not from when the GIF ends.
                val splashStartTime = remember { System.currentTimeMillis() }

                // GIF 완료 후 스플래시 시작 시점부터 최소 5초 보장
                LaunchedEffect(gifCompleted.value) {
                    // The effect also runs once with false on first composition, and then it does
                    // nothing.
                    if (gifCompleted.value) {
                        val elapsedTime = System.currentTimeMillis() - splashStartTime
                        // Example: if the GIF ends 3,200 ms after start, remainingTime is 1,800 ms
                        // and the splash closes at 5,000 ms. If it ends at 6,000 ms, remainingTime
                        // is -1,000 and the splash closes at once.
                        val remainingTime = 5000 - elapsedTime
                        
                        if (remainingTime > 0) {
                            Timber.tag("[App]").d("스플래시 최소 시간 보장: ${remainingTime}ms 대기")
                            delay(remainingTime)
                        }
                        
                        Timber.tag("[App]").d("스플래시 종료 - 총 표시 시간: ${System.currentTimeMillis() - splashStartTime}ms")
                        showSplash.value = false
                        // Global signal that the splash is gone, set in the same effect as the
                        // local state.
                        PelreRioApp.isSplashCompleted.value = true // ✅ 스플래시 완료 신호
                    }
                }

                // Drawing order: the WebView first, then the debug button, then the splash on top.
                // This lets the page load behind the splash.
                Box(modifier = Modifier.fillMaxSize()) {
                    // WebViewScreen을 항상 렌더링 (백그라운드에서 준비)
                    WebViewScreen(
                        webView = view,
                        viewModel = viewModel,
                        webViewHandler = this@MainActivity,
                        onWebViewCreated = { initializeMainWebView(it) },
                        onChildWebViewContainerCreated = { childWebViewContainer = it },
                        getTopWebView = { getTopWebView() }
                    )

                    // 디버그 메뉴 (showDebugFloatingButton이 켜져 있을 때만 보임)
                    DebugFloatingButton(webViewProvider = { getTopWebView() })
                    
                    // 스플래시 화면을 오버레이로 표시
                    AnimatedVisibility(
                        visible = showSplash.value,
                        exit = fadeOut(animationSpec = tween(durationMillis = 500))
                    ) {
                        // onGifPlayed only sets gifCompleted. The effect above decides when the
                        // splash actually hides.
                        SplashScreen(
                            viewModel = viewModel,
                            onGifPlayed = {
                                Timber.tag("[App]").d("GIF 재생 완료")
                                gifCompleted.value = true
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * SharedFlow를 통해 deepLink 수집
     */
    private fun collectDeepLinkFlow() {
        lifecycleScope.launch {
            // collectLatest cancels handling of an earlier link if a newer one arrives while it is
            // still running.
            PelreRioApp.deepLinkFlow.collectLatest { deepLink ->
                Timber.tag("[App]").d("Deep link received via SharedFlow: $deepLink")
                
                // ✅ GPS 운동 기록 중이면 딥링크 처리 차단
                val isExerciseActive = ExerciseDataManager.isExerciseActive.value
                val isExercisePaused = ExerciseDataManager.isExercisePaused.value
                
                // A paused workout counts too. A link arriving during either state is dropped, not
                // queued.
                if (isExerciseActive || isExercisePaused) {
                    Timber.tag("[App]").d("⚠️ GPS 운동 기록 중(tracking: $isExerciseActive, paused: $isExercisePaused)이므로 Deep Link 페이지 이동을 차단합니다: $deepLink")
                    return@collectLatest
                }

                // Links starting with "http" are kept as is. Others are appended to the host that
                // ServerConfig.webHost returns, so "/event/1" becomes that host plus "/event/1"
                // before the host check.
                val fullUrl = if (deepLink.startsWith("http")) deepLink else ServerConfig.webHost("https://m.dev.service.example") + deepLink
                if (!isServiceUrl(fullUrl)) {
                    Timber.tag("[App]").d("Deep link host not allowed: $fullUrl")
                    return@collectLatest
                }
                // Also stored in the view model, so the URL is not lost if the WebView does not
                // exist yet.
                viewModel.pushUrl.value = fullUrl
                webView?.post {
                    webView?.loadUrl(fullUrl)
                }
            }
        }
    }

    /**
     * WebView 커맨드 수신 및 실행
     */
    private fun collectWebViewCommandFlow() {
        lifecycleScope.launch {
            PelreRioApp.webViewCommandFlow.collectLatest { command ->
                Timber.tag("[App]").d("📱 WebView 커맨드 수신: ${command.functionName}(${command.params})")

                // Commands target the topmost WebView: the newest child if there is one, otherwise
                // the main one.
                val targetWebView = getTopWebView()
                if (targetWebView != null) {
                    // lifecycleScope runs on the main thread, so this block executes right away
                    // rather than being queued.
                    runOnUiThread {
                        try {
                            // A null params becomes an empty string, so the generated call takes
                            // no arguments.
                            val params = command.params ?: ""

                            // Deep Link 이동 커맨드 처리
                            if (command.functionName == "loadUrl") {
                                // REORDER_TO_FRONT brings the existing MainActivity forward
                                // instead of stacking a new one, so the URL loads in the visible
                                // instance.
                                val intent = Intent(this@MainActivity, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                startActivity(intent)
                                
                                targetWebView.loadUrl(params)
                                Timber.tag("[App]").d("✅ WebView loadUrl 실행: $params")
                                return@runOnUiThread
                            }

                            // For functionName "onStep" with params "3", the script calls
                            // onStep(3) if that function exists and otherwise logs that it is
                            // missing. params is inserted as is, so it must already be valid
                            // JavaScript arguments.
                            targetWebView.evaluateJavascript(
                                "javascript:if(typeof ${command.functionName} === 'function') { ${command.functionName}($params); } else { console.log('${command.functionName} function not found'); }",
                                { result ->
                                    Timber.tag("[App]").d("✅ ${command.functionName} 호출 완료 결과: $result")
                                }
                            )
                        } catch (e: Exception) {
                            // The exception is logged and swallowed, so one failing command does
                            // not end the collector.
                            Timber.tag("[App]").d("❌ JavaScript 실행 중 예외 발생: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                } else {
                    Timber.tag("[App]").d("⚠️ 커맨드를 처리할 WebView 인스턴스가 없습니다.")
                }
            }
        }
    }


    private fun setupEdgeToEdge() {
        // Cutout modes exist only from Android P. This one lets content extend into the cutout on
        // the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        enableEdgeToEdge()
        // With decor fitting off, content gets raw insets and must pad itself. safeAreaBottom
        // below records the bottom value.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops Android Q and later from drawing a contrast scrim behind the transparent
            // navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        // The listener only records the bottom inset and passes the insets on unchanged, so views
        // further down still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Example: a navigation bar 126 px tall gives safeAreaBottom = 126.
            safeAreaBottom = navigationBarInsets.bottom
            Timber.tag("[App]").d("Safe area bottom calculated: ${safeAreaBottom}px")
            insets
        }
    }

    // 메인 WebView 초기화 콜백
    private fun initializeMainWebView(webViewInstance: PelreRioWebView) {
        // onWebViewCreated may fire more than once. This null check makes setup run only once per
        // activity instance.
        if (webView == null) {
            // 최초 생성 시에만 실행
            Timber.tag("[App]").d("🆕 WebView 최초 생성 및 초기화")
            webView = webViewInstance
            // The WebView was built with this activity as its context, so the cast holds.
            val activity = webViewInstance.context as Activity

            // Passes this activity both as the Activity and as the WebViewHandler, which gives the
            // client addNewWebView, removeNewWebView and startFileChooser.
            webViewInstance.webViewClient = PelreRioWebViewClient(activity, this@MainActivity, viewModel, this@MainActivity)

            // WebView 설정
            configureWebViewSettings(webViewInstance)

            // 쿠키 확인 (디버그용)
            logCurrentCookies("Main WebView")

            Timber.tag("[App]").d("WebView CookieManager initialized and existing cookies restored")
            // 디버그 빌드에서만 Chrome DevTools 원격 디버깅 활성화
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            // WebView 인터페이스 핸들러 등록
            WebInterfaceManager.registerDefaultHandlers(webViewInstance)
            // HealthKit 테스트 핸들러 추가
            WebInterfaceManager.addHealthKitTestHandlers(webViewInstance)
        } else {
            // 이미 존재하는 경우 초기화 건너뜀
            Timber.tag("[App]").d("🔄 WebView 재사용 (Configuration Change) - 초기화 건너뜀")
            Timber.tag("[App]").d("   현재 URL: ${webView?.url}")
        }
    }

    /**
     * Intent 처리를 위한 onNewIntent 오버라이드
     */
    override fun onNewIntent(intent: Intent) {
        // Called instead of onCreate when an intent reaches the existing instance, for example
        // through REORDER_TO_FRONT.
        super.onNewIntent(intent)
        Timber.tag("[App]").d("onNewIntent")
        // Runs before setIntent. For an OAuth callback it clears the data first, so when onResume
        // reads getIntent() it finds no data and does not handle the callback again.
        handlePushOrDeepLinkIntent(intent)
        // setIntent를 통해 현재 Activity의 intent를 갱신
        setIntent(intent)
    }

    /**
     * Push Notification 및 Deep Link를 처리하고 WebView를 업데이트합니다.
     */
    private fun handlePushOrDeepLinkIntent(intent: Intent) {
        Timber.tag("[App]").d("handlePushOrDeepLinkIntent start")
        val pushUrl = intent.getStringExtra("push_url")
        val dataUri = intent.data?.toString()

        // Garmin OAuth 콜백 URL 체크 (dataUri 우선)
        if (!dataUri.isNullOrEmpty() && isGarminCallbackUrl(dataUri)) {
            Timber.tag("[App]").d("Garmin OAuth callback detected in intent: $dataUri")
            handleGarminOAuthCallback(dataUri)
            // Clearing data keeps the onResume check from handling the same callback a second
            // time.
            intent.data = null
            return
        }

        // When both are present, push_url takes priority over the data URI.
        if (!pushUrl.isNullOrEmpty()) {
            Timber.tag("[App]").d("MainActivity received push_url: $pushUrl")
            if (isServiceUrl(pushUrl)) {
                viewModel.pushUrl.value = pushUrl
            } else {
                Timber.tag("[App]").d("push_url host not allowed: $pushUrl")
            }
        } else if (!dataUri.isNullOrEmpty()) {
            Timber.tag("[App]").d("MainActivity received dataUri: $dataUri")

            // Only the url query parameter is used: for a URI ending in ?url=%2Fnotice, deepLink
            // is "/notice". A missing parameter gives "" and nothing happens.
            val uri = Uri.parse(dataUri)
            val deepLink = uri.getQueryParameter("url").orEmpty()
            Timber.tag("[App]").d("Extracted deep link: $deepLink")

            if (deepLink.isNotEmpty()) {
                if (isServiceUrl(deepLink)) {
                    viewModel.pushUrl.value = deepLink
                } else {
                    Timber.tag("[App]").d("Deep link host not allowed: $deepLink")
                }
            }
        }
    }

    /**
     * Hosts accepted for navigation. The last entry is whatever host ServerConfig.webHost returns,
     * so it may repeat one of the fixed three.
     */
    private val serviceHosts = setOf(
        "m.dev.service.example",
        "m.stg.service.example",
        "m.service.example",
        Uri.parse(ServerConfig.webHost("https://m.service.example")).host
    )

    /**
     * 서비스 도메인의 URL(또는 상대 경로)인지 확인
     */
    private fun isServiceUrl(url: String): Boolean {
        // Two cases. A URL with a scheme passes only when the scheme is http or https and the
        // host, compared in lowercase, is in serviceHosts. A URL without a scheme passes only as a
        // same-site path.
        val uri = Uri.parse(url)
        // With no scheme, "/path" is accepted, but "//other.host" is rejected because it is
        // protocol-relative. Anything containing a backslash is also rejected.
        val scheme = uri.scheme?.lowercase()
            ?: return url.startsWith("/") && !url.startsWith("//") && !url.contains("\\")
        return (scheme == "https" || scheme == "http") && uri.host?.lowercase() in serviceHosts
    }

    /**
     * Garmin OAuth 콜백 URL인지 확인
     */
    private fun isGarminCallbackUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        // Requiring a scheme means a bare "/watchCallback" path is not treated as a callback, even
        // though isServiceUrl would accept it.
        return uri.scheme != null &&
               isServiceUrl(url) &&
               uri.path?.startsWith("/watchCallback") == true
    }

    override fun onPause() {
        super.onPause()

        // 쿠키 저장 (Activity가 백그라운드로 갈 때)
        try {
            // flush writes the in-memory cookies to storage, so the session survives the process
            // being killed in the background.
            CookieManager.getInstance().flush()
            Timber.tag("[App]").d("Cookies saved on onPause()")
        } catch (e: Exception) {
            Timber.tag("[App]").e(e, "Failed to save cookies on onPause()")
        }
    }

    override fun onResume() {
        super.onResume()

        Timber.tag("[App]").d("🔄 MainActivity onResume - 포어그라운드 복귀")
        onResumeCallback?.invoke()
        onResumeCallback = null

        // Garmin OAuth 콜백 처리: Custom Tab에서 콜백 처리 후 돌아왔을 때
        intent?.data?.let { uri ->
            val url = uri.toString()
            // Handles an OAuth callback still left in getIntent(). The paths that already handled
            // one null the data first, so it is processed only once.
            if (isGarminCallbackUrl(url)) {
                Timber.tag("[App]").d("Garmin OAuth callback detected on resume: $url")
                handleGarminOAuthCallback(url)
                // Extras and data are wiped so a later onResume with the same intent does nothing.
                intent?.replaceExtras(null as Bundle?)
                intent?.data = null
            }
        }
    }

    override fun onDestroy() {
        // ✅ 위치 추적 중지
        if (!isLauncherDuplicate) {
            // stopLocationTracking acts on the shared ExerciseManager instance. A duplicate
            // instance skips it so it does not stop tracking used by the surviving one.
            ExerciseManager.getInstance().stopLocationTracking()
            Timber.tag("[App]").d("Location tracking stopped in MainActivity.onDestroy()")
        }
        
        // 쿠키 저장 (Activity가 완전히 종료될 때)
        try {
            // Flushes before super.onDestroy, while the activity is still intact.
            CookieManager.getInstance().flush()
            Timber.tag("[App]").d("Cookies saved on onDestroy()")
        } catch (e: Exception) {
            Timber.tag("[App]").e(e, "Failed to save cookies on onDestroy()")
        }
        super.onDestroy()
    }

    override fun addNewWebView(webView: WebView) {
        Timber.tag("[App]").d("addNewWebView")
        // childCount is read before addView, so the tag is the child's stack index: the first
        // child gets 0, the second gets 1.
        webView.tag = childWebViewContainer.childCount
        // Children get the same settings and JS handlers as the main WebView.
        configureWebViewSettings(webView)

        // 쿠키 확인 (디버그용)
        logCurrentCookies("Child WebView")

        Timber.tag("[App]").d("Child WebView CookieManager initialized and existing cookies restored")

        // WebView 인터페이스 핸들러 등록
        WebInterfaceManager.registerDefaultHandlers(webView)
        WebInterfaceManager.addHealthKitTestHandlers(webView)

        // Added last, so it becomes the one getTopWebView returns.
        childWebViewContainer.addView(webView)
    }

    override fun removeNewWebView(webView: WebView) {
        Timber.tag("[App]").d("removeNewWebView")
        // WebView 인터페이스 핸들러 정리
        WebInterfaceManager.clearHandlers(webView)
        // Handlers are cleared before removal so the manager drops its link to the discarded
        // WebView.
        childWebViewContainer.removeView(webView)
    }

    override fun startFileChooser(intent: Intent) {
        // The result is delivered to the chrome client of the webView field, meaning the main
        // WebView.
        fileChooserLauncher.launch(intent)
    }

    /**
     * The last child is the newest. A last child that is not a PelreRioWebView yields null; it
     * does not fall back to the main WebView.
     */
    private fun getTopWebView(): PelreRioWebView? =
        if (childWebViewContainer.childCount > 0) {
            (childWebViewContainer.getChildAt(childWebViewContainer.childCount - 1) as? PelreRioWebView)
        } else {
            webView
        }

    /**
     * Android calls this only for changes the manifest declares as handled. For those changes the
     * activity and its WebView are kept, and this method just logs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Timber.tag("[App]").d("🔄 onConfigurationChanged 호출됨")
        Timber.tag("[App]").d("   screenWidthDp: ${newConfig.screenWidthDp}")
        Timber.tag("[App]").d("   screenHeightDp: ${newConfig.screenHeightDp}")
        Timber.tag("[App]").d("   orientation: ${newConfig.orientation}")
        Timber.tag("[App]").d("   smallestScreenWidthDp: ${newConfig.smallestScreenWidthDp}")

        webView?.let {
            Timber.tag("[App]").d("   WebView 존재함 - 레이아웃 유지됨")
        } ?: run {
            Timber.tag("[App]").d("   ⚠️ WebView가 null 상태")
        }
    }
    
    /**
     * Only forwards to super; results arrive through the registered launchers instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If the permission is already granted, it answers at once without a dialog. Otherwise it
     * stores the callback and launches the request, and the answer arrives in
     * locationPermissionLauncher.
     */
    fun requestLocationPermission(callback: String?) {
        // 1. 이미 권한이 있는지 확인
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            sendPermissionResultToWeb(callback, "granted", "Location permission granted")
            return
        }

        // 2. 없으면 요청
        locationPermissionCallback = callback
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * type 1 is notifications and type 2 is fine location. Any other value does nothing beyond
     * storing the callback.
     */
    fun requestPermission(type: Int, callback: String?) {
        permissionCallback = callback
        permissionType = type

        when (type) {
            1 -> {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
                // Earlier versions report granted without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        sendPermissionResultToWeb(callback, "granted", "Permission granted")
                        permissionCallback = null
                    } else {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        // Records in preferences that the prompt has been shown.
                        PreferenceUtils.markNotificationRequested(this)
                    }
                } else {
                    sendPermissionResultToWeb(callback, "granted", "Permission granted (Android < 13)")
                    permissionCallback = null
                }
            }
            2 -> {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    sendPermissionResultToWeb(callback, "granted", "Location permission granted")
                } else {
                    // Hands off to requestLocationPermission, which routes the answer through
                    // locationPermissionCallback rather than permissionCallback.
                    requestLocationPermission(callback)
                }
            }
        }
    }

    private fun configureWebViewSettings(webView: WebView) {
        webView.settings.apply {
            // 기본 설정
            useWideViewPort = true
            // With a wide viewport, pages follow their viewport meta tag, and overview mode zooms
            // out to fit the width.
            loadWithOverviewMode = true
            javaScriptEnabled = true

            // 저장소 설정
            domStorageEnabled = true
            databaseEnabled = true

            // 다중 창 비활성화
            setSupportMultipleWindows(false)

            // 파일 접근 허용
            allowFileAccess = true
            allowContentAccess = true

            // HTTP와 HTTPS 혼용은 호환 모드로만 허용
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // CookieManager is a process-wide singleton, so accepting cookies applies to every
        // WebView. Only the third-party setting is per WebView.
        val cookieManager = CookieManager.getInstance()

        // 쿠키 및 서드파티 쿠키 허용
        cookieManager.setAcceptCookie(true)

        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    private fun sendPermissionResultToWeb(callback: String?, status: String, message: String) {
        // A null callback means no reply is wanted, so nothing is sent.
        callback?.let { cb ->
            val response = JSONObject().apply {
                put("resultCode", 0)
                put("status", status)
                put("message", message)
            }
            // The JSON is quoted into a JS string literal, so the web function receives a string
            // such as "{\"resultCode\":0,\"status\":\"granted\",...}" and has to parse it itself.
            val jsonString = JSONObject.quote(response.toString())
            // The answer goes to the main WebView even when a child is on top.
            webView?.post {
                webView?.evaluateJavascript("$cb($jsonString)", null)
            }
        }
    }

    /**
     * Garmin OAuth를 Custom Tab으로 열기
     */
    fun openGarminOAuthInCustomTab(url: String): Boolean {
        return try {
            Timber.tag("[App]").d("Opening Garmin OAuth in Custom Tab: $url")
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()

            // Kept so handleGarminOAuthCallback can clear it when the flow ends.
            garminCustomTabsIntent = customTabsIntent
            customTabsIntent.launchUrl(this, Uri.parse(url))
            // true means the tab was launched. Any exception, such as finding no browser to open
            // it, returns false.
            true
        } catch (e: Exception) {
            Timber.tag("[App]").d("Failed to open Custom Tab for Garmin OAuth: ${e.message}")
            false
        }
    }

    /**
     * Garmin OAuth 콜백 처리 (Custom Tab에서 콜백을 받았을 때)
     * 콜백 URL을 메인 WebView에 로드하고 Custom Tab을 닫습니다.
     */
    fun handleGarminOAuthCallback(callbackUrl: String) {
        Timber.tag("[App]").d("Garmin OAuth callback received: $callbackUrl")

        // 메인 WebView에 콜백 URL 로드
        if (webView == null) {
            // With no WebView yet, the URL is parked in viewModel.pushUrl, and the post below is
            // skipped because webView is null.
            viewModel.pushUrl.value = callbackUrl
        }
        webView?.post {
            webView?.loadUrl(callbackUrl)
            Timber.tag("[App]").d("Loaded callback URL in main WebView: $callbackUrl")
        }
        garminCustomTabsIntent = null
        try {
            // Restarts MainActivity with CLEAR_TOP to bring this screen back over the Custom Tab.
            // The intent has no data or push_url, so handlePushOrDeepLinkIntent finds nothing to
            // load from it.
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(intent)
            Timber.tag("[App]").d("MainActivity brought to foreground to close Custom Tab")
        } catch (e: Exception) {
            // A failure here is only logged; the callback URL is already queued on the WebView.
            Timber.tag("[App]").d("Failed to bring MainActivity to foreground: ${e.message}")
        }
    }

    /**
     * 현재 쿠키 로깅 (디버그용)
     */
    private fun logCurrentCookies(context: String) {
        try {
            val cookieManager = CookieManager.getInstance()
            // hasCookies is checked first, so the per-URL lookups run only when something is
            // stored.
            if (cookieManager.hasCookies()) {
                Timber.tag("[App]").d("$context: CookieManager has stored cookies")

                // 주요 도메인의 쿠키 확인
                val domains = listOf(
                    "https://m.dev.service.example",
                    "https://m.dev.service.example",
                    "https://m.stg.service.example",
                    "https://m.service.example"
                )

                domains.forEach { url ->
                    val cookies = cookieManager.getCookie(url)
                    // Only the presence of cookies is logged, never their values.
                    if (!cookies.isNullOrEmpty()) {
                        // 쿠키 값은 로그에 남기지 않음
                        Timber.tag("[App]").d("$context: Cookies present for $url")
                    }
                }
            } else {
                Timber.tag("[App]").d("$context: No cookies found")
            }
        } catch (e: Exception) {
            // Any CookieManager error is logged and ignored, because this method only produces
            // diagnostics.
            Timber.tag("[App]").e(e, "$context: Error checking cookies")
        }
    }
}
