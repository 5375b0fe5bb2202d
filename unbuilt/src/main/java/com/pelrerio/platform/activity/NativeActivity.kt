package com.pelrerio.platform.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.ui.components.DialogModal
import com.pelrerio.platform.ui.components.SlideNavHost
import com.pelrerio.platform.ui.components.SystemBarState
import com.pelrerio.platform.ui.components.ToastBar
import com.pelrerio.platform.ui.components.ToastBarPosition
import com.pelrerio.platform.ui.components.globalToastState
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class NativeActivity : ComponentActivity() {

    /**
     * Set by closeActivity just before finish(), which reads it; a plain finish() keeps the last
     * value, true by default.
     */
    var restoreSystemBarOnFinish = true
    private var intentVersion by mutableIntStateOf(0)

    override fun finish() {
        super.finish()
        if (restoreSystemBarOnFinish)
        {
            // Puts back the icon colors saved in the backup values, because this screen changes
            // the shared SystemBarState while it is shown.
            SystemBarState.setNavigationBarIconDark(SystemBarState.backupIsNavigationBarIconDark.value)
            SystemBarState.setStatusBarIconDark(SystemBarState.backupIsStatusBarIconDark.value)
        }
        overridePendingTransition(0, 0)  // 트랜지션 애니메이션 제거
    }

    /**
     * 액티비티 종료
     * @param restoreSystemBar 시스템바 상태를 백업된 값으로 복원할지 여부 (기본값: true)
     */
    fun closeActivity(restoreSystemBar: Boolean = true) {
        // Guards against a second close while finishing, which would overwrite
        // restoreSystemBarOnFinish and call finish twice.
        if (!isFinishing) {
            restoreSystemBarOnFinish = restoreSystemBar
            Timber.tag("[App]").d("NativeActivity finished")

            // A white decor background shows during the finish instead of the transparent
            // edge-to-edge window.
            window.decorView.setBackgroundColor(android.graphics.Color.WHITE)  // 배경색이 들어오지 않도록 화이트 처리
            finish()
            overridePendingTransition(0, 0)  // 트랜지션 애니메이션 제거
        }
    }

    /**
     * NativeActivity를 종료하면서 WebView로 네비게이션 이벤트를 전달.
     *
     * @param navData WebView로 전달할 네비게이션 JSON
     * @param delayMs 이벤트 전달 후 종료 전까지의 딜레이
     * @param beforeClose 종료 전 UI 정리 작업 (nullable)
     * @param onClose finish 등 액티비티 종료 콜백
     */
    fun navigateToWebThenClose(
        navData: JSONObject,
        delayMs: Long = 200L,
        beforeClose: (() -> Unit)? = null,
        onClose: () -> Unit,
    ) {
        lifecycleScope.launch {
            // The command is emitted before the delay, so the WebView can start its navigation
            // while this screen is still showing.
            withContext(Dispatchers.IO) {
                PelreRioApp.webViewCommandFlow.emit(
                    PelreRioApp.WebViewCommand("onNativeNavigation", navData.toString())
                )
            }
            // The delay gives the WebView time to handle the command before beforeClose and
            // onClose run.
            delay(delayMs)
            beforeClose?.invoke()
            onClose()
        }
    }

    /**
     * 새 intent로 교체하고 nav reset 트리거.
     * reset 자체는 intentVersion 변화를 감지하는 LaunchedEffect에서 처리.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Bumped after setIntent so that the recomposition it triggers reads the replacement
        // intent, not the old one.
        intentVersion++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("[App]").d("NativeActivity onCreate")

        // 강제 로그아웃 신호를 받으면 종료 처리
        lifecycleScope.launch {
            // collectLatest finishes on every signal; the collection lives as long as
            // lifecycleScope and stops when the activity is destroyed.
            PelreRioApp.finishNativeActivityFlow.collectLatest {
                Timber.tag("[App]").d("NativeActivity: 강제 로그아웃으로 인한 종료")
                finish()
            }
        }

        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // The contrast scrim behind the navigation bar exists only from Android Q on, so it is
        // turned off only there to keep the bar fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        setContent {
            Basic2sampleTheme {
                val isStatusBarIconDark by SystemBarState.isStatusBarIconDark().collectAsState()
                val isNavigationBarIconDark by SystemBarState.isNavigationBarIconDark().collectAsState()

                // Runs again whenever either flow emits, so light or dark system bar icons follow
                // SystemBarState while the activity is visible.
                LaunchedEffect(isStatusBarIconDark, isNavigationBarIconDark) {
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    // Light-appearance bars draw dark icons, so a value of true for "icon dark"
                    // maps straight onto these flags.
                    insetsController.isAppearanceLightStatusBars = isStatusBarIconDark
                    insetsController.isAppearanceLightNavigationBars = isNavigationBarIconDark
                }

                // intentVersion을 Compose state로 읽어서, onNewIntent에서 변경 시 자동 recompose
                intentVersion // ← 이게 변화하면 이 블록이 재실행됨
                val route = intent.getStringExtra("route") // 매 재실행 시 최신 intent에서 읽음
                val paramsJson = intent.getStringExtra("params")
                val jsonObj = paramsJson?.let {
                    // Malformed params JSON is treated as absent, leaving every field of navParams
                    // null instead of crashing the screen.
                    try { JSONObject(it) } catch (e: Exception) { null }
                }

                // Empty strings become null, and numeric fields are set only when the key exists,
                // so a missing value stays null rather than becoming "" or NaN.
                val navParams = NativeNavParams(
                    channelId    = jsonObj?.optString("channelId", "")?.ifEmpty { null },
                    challengeNo  = jsonObj?.optString("challengeNo", "")?.ifEmpty { null },
                    exerciseType = jsonObj?.optString("exerciseType", "")?.ifEmpty { null },
                    missionTime  = jsonObj?.takeIf { it.has("missionTime") }?.optDouble("missionTime"),
                    missionValue = jsonObj?.takeIf { it.has("missionValue") }?.optDouble("missionValue"),
                    gender       = jsonObj?.optString("gender", "")?.ifEmpty { null },
                    weight       = jsonObj?.takeIf { it.has("weight") }?.optDouble("weight"),
                    height       = jsonObj?.takeIf { it.has("height") }?.optDouble("height"),
                    leaderMemberNo = jsonObj?.optString("leaderMemberNo", "")?.ifEmpty { null },
                )
                Timber.tag("[Exercise]").d("navParams: channelId=${navParams.channelId}, leaderMemberNo=${navParams.leaderMemberNo}, myMemberNo=${MemberManager.memberNo}")

                // 컴포지션이 사라질 때 토스트바 제거
                DisposableEffect(Unit) {
                    onDispose {
                        // The toast state is global, so a toast still showing must be dismissed
                        // here or it would outlive this screen.
                        globalToastState.dismiss()
                    }
                }

                val navController = rememberNavController()
                // startDestination is only read by the NavHost on first creation; later route
                // changes go through the LaunchedEffect below.
                val startDest = NativeRoute.startDestination(route)

                // onNewIntent 후 navigate를 직접 수행
                LaunchedEffect(intentVersion) {
                    // Version 0 is the launch intent, which the NavHost already handles through
                    // startDestination; only later onNewIntent calls need an explicit navigate.
                    if (intentVersion > 0) {
                        val newRoute = NativeRoute.startDestination(intent.getStringExtra("route"))
                        // Skips navigation when the new intent resolves to the route already
                        // shown, so re-sending the same route keeps the current screen and its
                        // state instead of rebuilding it.
                        if (navController.currentDestination?.route != newRoute) {
                            navController.navigate(newRoute) {
                                // popUpTo(0) inclusive clears the whole back stack, so after a new
                                // intent the back button leaves the activity rather than returning
                                // to the previous route.
                                popUpTo(0) { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                    }
                }
                Box(Modifier.fillMaxSize()) {
                    SlideNavHost(
                        navController = navController,
                        startDestination = startDest,
                    ) {
                        composable(NativeRoute.ExerciseHome.route) {
                            ExerciseHomeRoute(
                                activity = this@NativeActivity,
                                navController = navController,
                            )
                        }
                        composable(NativeRoute.ExerciseWorkout.route) {
                            ExerciseWorkoutRoute(
                                activity = this@NativeActivity,
                                navController = navController,
                                params = navParams,
                            )
                        }
                        composable(NativeRoute.GroupExerciseRunning.route) {
                            GroupExerciseRunningRoute(
                                activity = this@NativeActivity,
                                navController = navController,
                                params = navParams,
                            )
                        }
                        composable(NativeRoute.ChallengeStartLocation.route) {
                            ChallengeStartLocationRoute(
                                activity = this@NativeActivity,
                                navController = navController,
                                params = navParams,
                            )
                        }
                        composable(NativeRoute.ChallengeMission.route) {
                            ChallengeMissionRoute(
                                activity = this@NativeActivity,
                                params = navParams,
                            )
                        }

                    }
                    val toastData = globalToastState.currentData
                    // A toast without a position, or no toast at all, places the bar at the top,
                    // padded under the status bar; otherwise it is padded above the navigation
                    // bar.
                    val position = toastData?.position ?: ToastBarPosition.Top
                    ToastBar(
                        modifier = Modifier
                            .align(position.toAlignment())
                            .then(
                                if (position == ToastBarPosition.Top) Modifier.statusBarsPadding()
                                else Modifier.navigationBarsPadding()
                            )
                            .padding(horizontal = 16.dp, vertical = 16.dp)
                    )
                }
                DialogModal()
            }
        }
    }
}
