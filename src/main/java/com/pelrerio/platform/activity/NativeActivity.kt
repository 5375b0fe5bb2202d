/*
 * Hosts the native Compose screens for home exercise, workout, group running and GPS challenges
 * alongside a WebView app. NativeActivity reads a "route" string and a JSON "params" string from
 * its intent, turns them into NativeNavParams, and starts a SlideNavHost at the matching
 * NativeRoute. Each route composable connects a ViewModel's state and events to a screen. When an
 * exercise or challenge ends, it either pops back to the home route, closes the activity, or sends
 * a navigation command to the WebView through PelreRioApp.webViewCommandFlow and then closes.
 * Ending flows read shared singletons such as ExerciseDataManager before stopping the exercise,
 * and onNewIntent bumps intentVersion to re-read the intent and reset the back stack.
 */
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
import androidx.compose.runtime.Composable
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseDataUploader
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.manager.GroupExerciseManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.DialogModal
import com.pelrerio.platform.ui.components.SlideNavHost
import com.pelrerio.platform.ui.components.SystemBarState
import com.pelrerio.platform.ui.components.ToastBar
import com.pelrerio.platform.ui.components.ToastBarPosition
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.ui.components.globalToastState
import com.pelrerio.platform.ui.theme.Basic2sampleTheme
import com.pelrerio.platform.ui.view.challenge.GpsMissionScreen
import com.pelrerio.platform.ui.view.challenge.StartLocationScreen
import com.pelrerio.platform.ui.view.exercise.ExerciseHomeScreen
import com.pelrerio.platform.ui.view.exercise.ExerciseScreen
import com.pelrerio.platform.ui.view.groupexercise.GroupExerciseScreen
import com.pelrerio.platform.utils.SentryUtils
import com.pelrerio.platform.viewmodel.ChallengeViewModel
import com.pelrerio.platform.viewmodel.ExerciseViewModel
import com.pelrerio.platform.viewmodel.GroupExerciseViewModel
import io.sentry.SentryLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Single activity for all native routes; callers pick the screen through intent extras rather than
 * separate activities.
 */
class NativeActivity : ComponentActivity() {

    /**
     * Read by finish() to decide whether the backed-up system-bar icon colors are restored.
     * closeActivity sets it just before finishing. Paths that call finish() directly, such as the
     * forced-logout collector, keep whatever value it already has, which is true unless
     * closeActivity changed it.
     */
    var restoreSystemBarOnFinish = true
    /**
     * Compose-observable counter. It is 0 for the intent that created the activity and grows by
     * one on each onNewIntent. Reading it inside setContent makes the content re-run and restarts
     * the LaunchedEffect keyed on it.
     */
    private var intentVersion by mutableIntStateOf(0)

    /**
     * Restores icon colors after super.finish() only when restoreSystemBarOnFinish is true, and
     * suppresses the exit animation. Callers that hand off to the WebView pass false so the icon
     * state they left is kept.
     */
    override fun finish() {
        super.finish()
        if (restoreSystemBarOnFinish)
        {
            // SystemBarState is used as a shared object, so these setters change the state seen by
            // anything observing it after this activity goes away.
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
        // The isFinishing guard turns repeated calls into no-ops. For example, an error callback
        // and a dialog confirm may both fire; the second call then cannot overwrite
        // restoreSystemBarOnFinish or finish again.
        if (!isFinishing) {
            restoreSystemBarOnFinish = restoreSystemBar
            Timber.tag("[App]").d("NativeActivity finished")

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
        // Runs in lifecycleScope, so if the activity is destroyed before the delay ends, the
        // coroutine is cancelled and neither beforeClose nor onClose runs.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The emit finishes before the delay starts, so the WebView receives
                // "onNativeNavigation" with the JSON as a string before the close countdown
                // begins.
                PelreRioApp.webViewCommandFlow.emit(
                    PelreRioApp.WebViewCommand("onNativeNavigation", navData.toString())
                )
            }
            delay(delayMs)
            // beforeClose runs after the delay and before onClose. stopGroupExercise uses it to
            // disconnect MQTT only once the command has gone out and the delay has passed.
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
        // setIntent must come before the increment. Recomposition triggered by intentVersion reads
        // intent.getStringExtra, which then returns the new intent's extras.
        setIntent(intent)
        intentVersion++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("[App]").d("NativeActivity onCreate")

        // 강제 로그아웃 신호를 받으면 종료 처리
        lifecycleScope.launch {
            // collectLatest calls finish() directly for each signal, bypassing closeActivity's
            // isFinishing check, so the backed-up icon colors are restored unless a prior
            // closeActivity set the flag to false.
            PelreRioApp.finishNativeActivityFlow.collectLatest {
                Timber.tag("[App]").d("NativeActivity: 강제 로그아웃으로 인한 종료")
                finish()
            }
        }

        // Content draws under both system bars with transparent bar colors. The status-bar and
        // navigation-bar paddings used for the toast below depend on this.
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and above, this stops the system from adding a contrast scrim behind the
            // transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        setContent {
            Basic2sampleTheme {
                val isStatusBarIconDark by SystemBarState.isStatusBarIconDark.collectAsState()
                val isNavigationBarIconDark by SystemBarState.isNavigationBarIconDark.collectAsState()

                // A "dark" flag maps to a light appearance, because isAppearanceLight*Bars = true
                // draws dark icons for a light background. The effect re-runs whenever either flag
                // changes.
                LaunchedEffect(isStatusBarIconDark, isNavigationBarIconDark) {
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.isAppearanceLightStatusBars = isStatusBarIconDark
                    insetsController.isAppearanceLightNavigationBars = isNavigationBarIconDark
                }

                // intentVersion을 Compose state로 읽어서, onNewIntent에서 변경 시 자동 recompose
                intentVersion // ← 이게 변화하면 이 블록이 재실행됨
                val route = intent.getStringExtra("route") // 매 재실행 시 최신 intent에서 읽음
                val paramsJson = intent.getStringExtra("params")
                // Malformed or absent params JSON yields null, which makes every NativeNavParams
                // field null.
                val jsonObj = paramsJson?.let {
                    try { JSONObject(it) } catch (e: Exception) { null }
                }

                // String fields map a missing key or "" to null via ifEmpty, and a numeric JSON
                // value is turned into its string form, e.g. challengeNo 42 becomes "42". Numeric
                // fields check has() first, so a missing key gives null. A present but non-numeric
                // value such as "weight":"abc" gives NaN from optDouble, not null.
                val navParams = NativeNavParams(
                    channelId    = jsonObj?.optString("channelId", "")?.ifEmpty { null },
                    challengeNo  = jsonObj?.optString("challengeNo", "")?.ifEmpty { null },
                    exerciseCategory = jsonObj?.optString("exerciseType", "")?.ifEmpty { null },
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
                        globalToastState.dismiss()
                    }
                }

                val navController = rememberNavController()
                // Recomputed on every re-run, but switching routes after onNewIntent is done by
                // the LaunchedEffect below through navigate, not by changing the start
                // destination.
                val startDest = NativeRoute.startDestination(route)

                // onNewIntent 후 navigate를 직접 수행
                LaunchedEffect(intentVersion) {
                    // Skips the initial value 0 because the start destination already covers the
                    // first intent. popUpTo(0) inclusive clears the whole back stack. For example,
                    // sitting on the workout route with a new intent whose route maps to home
                    // leaves only home on the stack; if the target is already current, nothing
                    // happens.
                    if (intentVersion > 0) {
                        val newRoute = NativeRoute.startDestination(intent.getStringExtra("route"))
                        if (navController.currentDestination?.route != newRoute) {
                            navController.navigate(newRoute) {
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
                                controller = navController,
                            )
                        }
                        composable(NativeRoute.ExerciseWorkout.route) {
                            ExerciseWorkoutRoute(
                                activity = this@NativeActivity,
                                controller = navController,
                                params = navParams,
                            )
                        }
                        composable(NativeRoute.GroupExerciseRunning.route) {
                            GroupExerciseRunningRoute(
                                activity = this@NativeActivity,
                                controller = navController,
                                params = navParams,
                            )
                        }
                        composable(NativeRoute.ChallengeStartLocation.route) {
                            ChallengeStartLocationRoute(
                                activity = this@NativeActivity,
                                controller = navController,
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
                    // Missing toast data falls back to Top. A top toast is padded below the status
                    // bar, and any other position is padded above the navigation bar, because
                    // content is edge-to-edge.
                    val toastData = globalToastState.currentData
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
                // Placed outside the Box so it renders the global dialog state over all routes,
                // including the challenge error dialogs further down.
                DialogModal()
            }
        }
    }
}

/**
 * Delay used by the home button before closing, longer than navigateToWebThenClose's 200 ms
 * default.
 */
private const val HOME_NAV_CLOSE_DELAY_MS = 300L
private const val NAV_CLOSE_DELAY_MS = 200L

// ─── 홈 운동 선택 화면 ────────────────────────────────────────
@Composable
fun ExerciseHomeRoute(activity: NativeActivity, controller: NavController) {
    // Start and other-exercise navigation only fire while home is the current destination. A
    // second tap after the first navigate sees the new destination and does nothing, and
    // launchSingleTop also prevents stacking duplicates.
    ExerciseHomeScreen(
        onStartClick = {
            val current = controller.currentDestination
            if (current?.route == NativeRoute.ExerciseHome.route) {
                controller.navigate(NativeRoute.ExerciseWorkout.route) {
                    launchSingleTop = true
                }
            }
        },
        onExitClick = {
            // 사용자가 X 버튼으로 명시적 종료 요청
            Timber.tag("[App]").d("App termination requested from NativeActivity")
            ExerciseManager.getInstance().stopLocationTracking()
            activity.finishAffinity()
        },
        onHomeClick = {
            val params = JSONObject()
            params.put("routeName", "home")
            activity.navigateToWebThenClose(params, HOME_NAV_CLOSE_DELAY_MS) {
                // restoreSystemBar = false keeps the current icon colors while the WebView shows
                // home, after the 300 ms wait.
                activity.closeActivity(restoreSystemBar = false)
            }
        },
        onOtherClick = {
            val current = controller.currentDestination
            if (current?.route == NativeRoute.ExerciseHome.route) {
                controller.navigate(NativeRoute.GroupExerciseRunning.route) {
                    launchSingleTop = true
                }
            }
        },
    )
}

// ─── 워크아웃 (운동 진행 중) 화면 ──────────────────────────────
@Composable
fun ExerciseWorkoutRoute(
    activity: NativeActivity,
    controller: NavController,
    params: NativeNavParams,
) {
    // Inside a NavHost composable, viewModel() is scoped to the back stack entry, so this
    // ExerciseViewModel lives exactly as long as the workout entry.
    val workoutViewModel = viewModel<ExerciseViewModel>()
    val elapsedSeconds by workoutViewModel.elapsedSeconds.collectAsState()
    val distance by workoutViewModel.distance.collectAsState()
    val pace by workoutViewModel.pace.collectAsState()
    val altitude by workoutViewModel.altitude.collectAsState()
    val calories by workoutViewModel.calories.collectAsState()
    val currentLocation by workoutViewModel.currentLocation.collectAsState()
    val pathCoords by workoutViewModel.pathCoords.collectAsState()
    val pathColors by workoutViewModel.pathColors.collectAsState()
    val isRunning by workoutViewModel.isRunning.collectAsState()

    // ViewModel 이벤트 처리 (Toast는 Activity에서 처리)
    LaunchedEffect(workoutViewModel.eventFlow) {
        // Keyed on the flow instance, so collection starts once per entry and is not restarted on
        // recomposition.
        workoutViewModel.eventFlow.collect(ExerciseWorkoutEventCollector(params, activity, controller))
    }

    LaunchedEffect(Unit) {
        // The lambda closes the activity with icon restore. When it is invoked is decided inside
        // the ViewModel.
        workoutViewModel.startGpsWarmup {
            activity.closeActivity()
        }
    }

    // onStart passes exerciseCategory "exercise" when params lack it, and its error lambda closes
    // the activity. onStop and onExitWithoutSaving both stop with TTS and upload, but only onStop
    // can open the detail page.
    ExerciseScreen(
        elapsedSeconds = elapsedSeconds,
        distance = distance,
        pace = pace,
        altitude = altitude,
        calories = calories,
        isRunning = isRunning,
        currentLocation = currentLocation,
        pathCoords = pathCoords,
        pathColors = pathColors,
        onStart = {
            workoutViewModel.startExercise(
                exerciseCategory = params.exerciseCategory ?: "exercise",
                missionTime = params.missionTime,
                missionValue = params.missionValue,
                challengeNo = params.challengeNo,
                gender = params.gender,
                weight = params.weight,
                height = params.height,
            ) {
                // onError — Activity 닫기
                activity.closeActivity()
            }
        },
        onPause = { workoutViewModel.togglePause() },
        onStop = {
            // 1) 종료 전에 저장 여부와 운동 정보 확보
            val shouldSave = ExerciseDataManager.isSaveableExercise()
            val exerciseNo = ExerciseDataManager.currentExerciseNo
            val isChallengeExercise = ExerciseDataManager.isChallenge()
            // 2) 운동 종료
            workoutViewModel.stopExercise(playTts = true)
            // 3) 측정 데이터 백그라운드 포스팅 (Activity 종료 후에도 계속 진행)
            val appContext = PelreRioApp.instance.applicationContext
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // Launched on the application scope with the application context, so the upload
                // keeps running after closeActivity destroys this activity's scopes. It starts
                // after stopExercise.
                ExerciseDataUploader.uploadAllExerciseLocationData(appContext)
            }
            // 4) Activity 닫고 상세 페이지로
            if (shouldSave) {
                // Sent shape is
                // {"routeName":"exercise-complete-detail-id","query":{"isChallenge":b},"params":{"id":exerciseNo}}.
                // With org.json, putting a null exerciseNo removes the key, leaving params as {}.
                val detailParams = JSONObject()
                detailParams.put("routeName", "exercise-complete-detail-id")
                detailParams.put("query", JSONObject().put("isChallenge", isChallengeExercise))
                detailParams.put("params", JSONObject().put("id", exerciseNo))
                activity.navigateToWebThenClose(detailParams) {
                    activity.closeActivity(restoreSystemBar = false)
                }
            } else if (params.challengeNo != null) {
                // A non-saveable challenge run has no home route to return to, so it closes with
                // icon restore and no WebView navigation.
                activity.closeActivity()
            } else {
                // ExerciseHome로 복귀
                val popped = controller.popBackStack(NativeRoute.ExerciseHome.route, inclusive = false)
                // popBackStack returns false when home is not on the back stack, e.g. when the
                // intent started directly at the workout route. The activity is closed instead.
                if (!popped) activity.closeActivity()
            }
        },
        onBack = {
        },
        onExitWithoutSaving = {
            // 종료(미저장) — 운동 종료 + 측정 데이터 백그라운드 포스팅 + 홈 복귀
            workoutViewModel.stopExercise(playTts = true)
            val appContextForExit = PelreRioApp.instance.applicationContext
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                ExerciseDataUploader.uploadAllExerciseLocationData(appContextForExit)
            }
            if (params.challengeNo != null) {
                // 챌린지 — Activity 종료
                activity.closeActivity()
            } else {
                // Same fallback as onStop: return to home if it is on the stack, otherwise close.
                val popped = controller.popBackStack(NativeRoute.ExerciseHome.route, inclusive = false)
                if (!popped) activity.closeActivity()
            }
        },
    )
}

// ─── 그룹운동 러닝 화면 ────────────────────────────────────────
@Composable
fun GroupExerciseRunningRoute(
    activity: NativeActivity,
    controller: NavController,
    params: NativeNavParams,
) {
    // Scoped to the group-running back stack entry; the screen receives the ViewModel directly
    // rather than collected state.
    val groupExerciseViewModel = viewModel<GroupExerciseViewModel>()

    // ViewModel 이벤트 처리 (Toast는 Activity에서 처리)
    LaunchedEffect(groupExerciseViewModel.eventFlow) {
        groupExerciseViewModel.eventFlow.collect(GroupExerciseRunningEventCollector(controller, activity))
    }

    // leaderMemberNo 설정 (없으면 내 memberNo 사용)
    LaunchedEffect(Unit) {
        // Fallback chain: params leader, then this user's memberNo, then "". Only "" skips
        // setLeaderMemberNo. Example: no leaderMemberNo and memberNo "17" makes "17" the leader,
        // so this user is treated as leader.
        val leaderNo = params.leaderMemberNo ?: MemberManager.memberNo ?: ""
        if (leaderNo.isNotEmpty()) {
            GroupExerciseManager.setLeaderMemberNo(leaderNo)
        }
    }

    // 그룹운동 멤버 목록 초기화 (한 번만)
    LaunchedEffect(Unit) {
        // Starts a session only when none is active, so an existing session's member list is left
        // untouched. A new session is seeded with just this user, marked isMe.
        if (!GroupExerciseDataManager.isGroupExerciseActive.value) {
            val myMemberNo = MemberManager.memberNo ?: ""
            val leaderNo = params.leaderMemberNo ?: myMemberNo
            GroupExerciseDataManager.startSession(
                listOf(GroupExerciseDataManager.GroupExerciseMember(
                    memberNo = myMemberNo,
                    isMe = true,
                ))
            )
        }
    }

    // MQTT 연결
    LaunchedEffect(Unit) {
        // MQTT needs a channel id. Without one, nothing connects and the activity closes; a
        // connection error also closes it.
        val channelId = params.channelId
        if (!channelId.isNullOrEmpty()) {
            GroupExerciseManager.setChannelId(channelId)
            GroupExerciseManager.connectMqtt(
                context = activity,
                onError = { error ->
                    activity.closeActivity()
                },
            )
        } else {
            Timber.tag("[Exercise]").d("그룹운동 channelId 없음 — 종료")
            activity.closeActivity()
        }
    }

    // GPS 워밍업 시작
    LaunchedEffect(Unit) {
        // Runs in its own effect, independent of the MQTT and session effects above, all launched
        // once on entry.
        groupExerciseViewModel.startGpsWarmup()
    }

    // onStop and onExit both end the run through stopGroupExercise, so the X button and
    // exit-without-saving behave identically.
    GroupExerciseScreen(
        viewModel = groupExerciseViewModel,
        onCountdownFinished = {
            // 운동 시작 — channelId 없으면 오류 보고 후 종료
            val channelId = params.channelId
            if (!channelId.isNullOrEmpty()) {
                // channelId is checked again here because the earlier effect only closes the
                // activity. The countdown may still finish before that close takes effect.
                groupExerciseViewModel.startExercise(
                    channelNo = channelId,
                    exerciseCategory = params.exerciseCategory ?: "exercise",
                    gender = params.gender,
                    weight = params.weight,
                    height = params.height,
                    onPermissionDenied = { activity.closeActivity() },
                )
            } else {
                Timber.tag("[Exercise]").e("그룹운동 시작 실패: channelId 없음")
                // Reports leader, category and this user's memberNo as context for the missing
                // channel id, at ERROR level, before closing.
                SentryUtils.captureMessage(
                    "그룹운동 시작 실패: channelId 없음",
                    mapOf(
                        "leaderMemberNo" to params.leaderMemberNo,
                        "exerciseCategory" to params.exerciseCategory,
                        "myMemberNo" to MemberManager.memberNo,
                    ),
                    SentryLevel.ERROR,
                )
                activity.closeActivity()
            }
        },
        onPauseToggle = {
            // 일시 중지/재개
            groupExerciseViewModel.togglePause()
        },
        onStop = {
            // X 버튼 — 리더는 종료 상태 발행 후 종료, 멤버는 개인 종료
            stopGroupExercise(groupExerciseViewModel, activity)
        },
        onExit = {
            // 종료(미저장) — 그룹운동 정리 + 이동
            stopGroupExercise(groupExerciseViewModel, activity)
        },
    )
}

/** 그룹운동 종료 — 리더는 종료 상태 발행, 이후 데이터 업로드와 웹 페이지 이동 */
private fun stopGroupExercise(viewModel: GroupExerciseViewModel, activity: NativeActivity) {
    // 1) 종료 전에 저장 여부와 운동 번호 확보
    val shouldSaveExercise = ExerciseDataManager.isSaveableExercise()
    // Taken together with the save check before stopExercise, matching the order used for single
    // workouts.
    val exerciseNo = ExerciseDataManager.currentExerciseNo
    Timber.tag("[Exercise]").d(
        "stopGroupExercise: isLeaderUser=${viewModel.isLeaderUser()}, " +
        "leaderMemberNo=${GroupExerciseManager.leaderMemberNo.value}, " +
        "myMemberNo=${MemberManager.memberNo}"
    )
    // 2) 핵심 상태 정리
    viewModel.stopExercise(playTts = false)
    // Checked after stopExercise. Only the leader publishes the end status, so a member's stop
    // ends just their own run.
    if (viewModel.isLeaderUser()) {
        viewModel.publishStatusEnd()
    }
    // Upload runs on the application scope, so it outlives the activity close triggered below.
    val appContext = PelreRioApp.instance.applicationContext
    PelreRioApp.appScope.launch(Dispatchers.IO) {
        ExerciseDataUploader.uploadAllExerciseLocationData(appContext)
    }

    // 3) 저장 가능한 운동이면 상세 페이지, 아니면 홈으로 이동 후 Activity 닫기
    if (shouldSaveExercise) {
        val webParams = JSONObject()
        webParams.put("routeName", "exercise-complete-detail-id")
        // Group runs always report isChallenge false to the detail page.
        webParams.put("query", JSONObject().put("isChallenge", false))
        webParams.put("params", JSONObject().put("id", exerciseNo))
        // Disconnecting in beforeClose keeps MQTT open until the WebView command is sent and the
        // 200 ms default delay has passed. That includes the period after a leader's
        // publishStatusEnd.
        activity.navigateToWebThenClose(webParams, beforeClose = {
            // 닫기 직전 MQTT 정리
            viewModel.disconnectMqtt()
        }) {
            activity.closeActivity(restoreSystemBar = false)
        }
    } else {
        val webParams = JSONObject()
        webParams.put("routeName", "home")
        // Non-saveable runs send the WebView home instead of to a detail page, with the same MQTT
        // cleanup and no icon restore.
        activity.navigateToWebThenClose(webParams, beforeClose = {
            viewModel.disconnectMqtt()  // 닫기 직전 정리 (위 분기와 통일)
        }) {
            activity.closeActivity(restoreSystemBar = false)
        }
    }
}

// ─── 챌린지 시작장소 화면 ──────────────────────────────────────
@Composable
fun ChallengeStartLocationRoute(
    activity: NativeActivity,
    controller: NavController,
    params: NativeNavParams,
) {
    // Each challenge route gets its own ChallengeViewModel from its back stack entry, so this
    // result is not shared with the mission route.
    val challengeVm = viewModel<ChallengeViewModel>()
    val challengeInfo by challengeVm.gpsTodayResult.collectAsState()

    // Keyed on challengeNo. A null or empty value skips the fetch, leaving gpsTodayResult at
    // whatever the ViewModel starts with.
    LaunchedEffect(params.challengeNo) {
        if (!params.challengeNo.isNullOrEmpty()) {
            challengeVm.fetchGpsToday(params.challengeNo) {
                // Failure shows a dialog whose confirm closes the activity, rather than closing
                // immediately.
                showChallengeStartLocationRouteError(activity)
            }
        }
    }

    StartLocationScreen(
        result = challengeInfo,
        onStartClick = { controller.navigate(NativeRoute.ChallengeMission.route) },
        onGpsClick = { },
        onBack = { activity.closeActivity() },
    )
}

// ─── 챌린지 미션 화면 (종료 후 상세 이동) ────
@Composable
fun ChallengeMissionRoute(
    activity: NativeActivity,
    params: NativeNavParams,
) {
    // A separate ViewModel instance from the start-location route, so the same challenge data is
    // fetched again here.
    val challengeVm = viewModel<ChallengeViewModel>()
    val latestChallengeInfo by challengeVm.gpsTodayResult.collectAsState()

    LaunchedEffect(params.challengeNo) {
        if (!params.challengeNo.isNullOrEmpty()) {
            challengeVm.fetchGpsToday(params.challengeNo) {
                showChallengeMissionRouteError(activity)
            }
        }
    }

    LaunchedEffect(Unit) {
        // The lambda closes the activity with icon restore; when it runs is decided by the
        // ViewModel.
        challengeVm.startGpsWarmup { activity.closeActivity() }
    }

    // Only success with a non-empty exerciseNo opens the detail page, with isChallenge true and
    // without restoring icons. Every other outcome just closes the activity with icon restore.
    GpsMissionScreen(
        challengeNo = params.challengeNo,
        viewModel = challengeVm,
    ) { success, exerciseNo ->
        if (success && !exerciseNo.isNullOrEmpty()) {
            val webParams = JSONObject()
            webParams.put("routeName", "exercise-complete-detail-id")
            webParams.put("query", JSONObject().put("isChallenge", true))
            webParams.put("params", JSONObject().put("id", exerciseNo))
            activity.navigateToWebThenClose(webParams) {
                activity.closeActivity(restoreSystemBar = false)
            }
        } else {
            activity.closeActivity()
        }
    }
}

// Collector(exerciseEvent).
private class ExerciseWorkoutEventCollector(
    private val params: NativeNavParams,
    private val activity: NativeActivity,
    private val navController: NavController
) : FlowCollector<ExerciseViewModel.ExerciseEvent> {
    /**
     * ExerciseStartFailed handling: a challenge run closes the activity. Otherwise, if home is not
     * current, it pops back to home and closes when home is not on the stack. If home is already
     * current, nothing happens.
     */
    override suspend fun emit(value: ExerciseViewModel.ExerciseEvent) {
        when (value) {
            is ExerciseViewModel.ExerciseEvent.ExerciseStartFailed -> {
                // exercise.start 실패 -> exerciseHome 으로
                if (params.challengeNo != null) {
                    activity.closeActivity()
                } else if (navController.currentDestination?.route != NativeRoute.ExerciseHome.route) {
                    if (!navController.popBackStack(
                            route = NativeRoute.ExerciseHome.route,
                            inclusive = false
                        )
                    ) {
                        activity.closeActivity()
                    }
                }
            }
        }
    }
}

// Collector(groupExerciseEvent).
private class GroupExerciseRunningEventCollector(
    private val navController: NavController,
    private val activity: NativeActivity
) : FlowCollector<GroupExerciseViewModel.GroupExerciseEvent> {
    /**
     * Same handling as the workout collector but without a challenge branch: pop to home if not
     * current, close when home is absent.
     */
    override suspend fun emit(value: GroupExerciseViewModel.GroupExerciseEvent) {
        when (value) {
            is GroupExerciseViewModel.GroupExerciseEvent.ExerciseStartFailed -> {
                // exercise.start 실패 -> exerciseHome 으로
                if (navController.currentDestination?.route != NativeRoute.ExerciseHome.route) {
                    if (!navController.popBackStack(
                            route = NativeRoute.ExerciseHome.route,
                            inclusive = false
                        )
                    ) {
                        activity.closeActivity()
                    }
                }
            }
        }
    }
}

/**
 * Global error dialog for failed data loading; confirming closes the activity.
 */
private fun showChallengeStartLocationRouteError(activity: NativeActivity) {
    // Confirm goes through closeActivity, whose isFinishing guard ignores it if the activity is
    // already closing.
    globalDialogState.show(
        DialogData(
            title = "오류",
            message = "데이터를 불러오는데 실패했습니다.\n확인 후 다시 시도해주세요.",
            confirmText = "확인",
            onConfirm = { activity.closeActivity() }
        )
    )
}

/**
 * Same dialog content and behavior as the start-location error, used by the mission route.
 */
private fun showChallengeMissionRouteError(activity: NativeActivity) {
    globalDialogState.show(
        DialogData(
            title = "오류",
            message = "데이터를 불러오는데 실패했습니다.\n확인 후 다시 시도해주세요.",
            confirmText = "확인",
            onConfirm = { activity.closeActivity() }
        )
    )
}
