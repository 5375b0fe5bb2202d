package com.pelrerio.platform.activity

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseDataUploader
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.manager.GroupExerciseManager
import com.pelrerio.platform.manager.MemberManager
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
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * Delay in milliseconds passed to navigateToWebThenClose when handing off to the web pairing flow.
 */
private const val HOME_NAV_CLOSE_DELAY_MS = 300L
private const val NAV_CLOSE_DELAY_MS = 200L

// ─── 홈 운동 선택 화면 ────────────────────────────────────────
@Composable
fun ExerciseHomeRoute(activity: NativeActivity, controller: NavController) {
    ExerciseHomeScreen(
        onNavigateToGeolocation = {
            val current = controller.currentDestination
            if (current?.route == NativeRoute.ExerciseHome.route) {
                // The route check plus launchSingleTop keep a repeated tap from stacking a second
                // workout screen.
                controller.navigate(NativeRoute.ExerciseWorkout.route) {
                    launchSingleTop = true
                }
            }
        },
        onAppTerminate = {
            // 사용자가 X 버튼으로 명시적 종료 요청
            Timber.tag("[App]").d("App termination requested from NativeActivity")
            ExerciseManager.getInstance().stopLocationTracking()
            activity.finishAffinity()
        },
        onNavigateToPairing = {
            val params = JSONObject()
            params.put("routeName", "home")
            activity.navigateToWebThenClose(params, HOME_NAV_CLOSE_DELAY_MS) {
                activity.closeActivity(popToHome = false)
            }
        },
        onNavigateToGroupExercise = {
            val current = controller.currentDestination
            if (current?.route == NativeRoute.ExerciseHome.route) {
                // Same guard as the workout navigation above, so the running screen is pushed at
                // most once.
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
    val workoutViewModel = viewModel<ExerciseViewModel>()
    // Each collectAsState recomposes the screen whenever its flow emits. The values are read only
    // here and passed down.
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
        // Events are collected for as long as this route stays composed. Toasts use the Activity
        // as their context.
        workoutViewModel.eventFlow.collect { event ->
            when (event) {
                is ExerciseViewModel.ExerciseEvent.ShowToast -> {
                    Toast.makeText(activity, event.message, Toast.LENGTH_SHORT).show()
                }
                is ExerciseViewModel.ExerciseEvent.NavigateBack -> {
                    // A challenge run always closes the Activity instead of returning to the home
                    // screen. In other runs, popBackStack returns false when ExerciseHome is not
                    // in the back stack, for example when the Activity was opened directly on the
                    // workout, and then the Activity is closed instead.
                    if (params.challengeNo != null) {
                        activity.closeActivity()
                    } else if (!controller.popBackStack(NativeRoute.ExerciseHome.route, inclusive = false)) {
                        activity.closeActivity()
                    }
                }
            }
        }
    }

    // Warm-up starts once when the screen is first composed, before the user presses start. A
    // warm-up failure closes the Activity.
    LaunchedEffect(Unit) {
        workoutViewModel.startGpsWarmup {
            activity.closeActivity()
        }
    }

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
                category = params.exerciseCategory ?: "exercise",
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
            val shouldSave = ExerciseDataManager.isSaveableExercise
            val exerciseNo = ExerciseDataManager.currentExerciseNo
            val isChallengeExercise = ExerciseDataManager.isChallenge
            // 2) 운동 종료
            workoutViewModel.stopExercise(isLocalLeader = true)
            // 3) 측정 데이터 백그라운드 포스팅 (Activity 종료 후에도 계속 진행)
            val appContext = PelreRioApp.instance.applicationContext
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // The upload runs after stopExercise, so it sees the data of the session that just
                // ended.
                ExerciseDataUploader.uploadAllExerciseLocationData(appContext)
            }
            // 4) Activity 닫고 상세 페이지로
            if (shouldSave) {
                // Payload for the web detail page: routeName, a query holding isChallenge, and
                // params holding the exercise id captured before stopping.
                val detailParams = JSONObject()
                detailParams.put("routeName", "exercise-complete-detail-id")
                detailParams.put("query", JSONObject().put("isChallenge", isChallengeExercise))
                detailParams.put("params", JSONObject().put("id", exerciseNo))
                // The Activity closes only after the web navigation has been handed off.
                activity.navigateToWebThenClose(detailParams) {
                    activity.closeActivity(popToHome = false)
                }
            } else if (params.challengeNo != null) {
                activity.closeActivity()
            } else {
                // ExerciseHome로 복귀
                val popped = controller.popBackStack(NativeRoute.ExerciseHome.route, inclusive = false)
                // A false result means ExerciseHome was not in the back stack, so the Activity is
                // closed instead.
                if (!popped) activity.closeActivity()
            }
        },
        onBack = {
        },
        onExitWithoutSaving = {
            // 종료(미저장) — 운동 종료 + 측정 데이터 백그라운드 포스팅 + 홈 복귀
            workoutViewModel.stopExercise(isLocalLeader = true)
            val appContextForExit = PelreRioApp.instance.applicationContext
            PelreRioApp.appScope.launch(Dispatchers.IO) {
                // The upload also runs when the user exits without saving, so measured data is
                // still sent.
                ExerciseDataUploader.uploadAllExerciseLocationData(appContextForExit)
            }
            if (params.challengeNo != null) {
                // 챌린지 — Activity 종료
                activity.closeActivity()
            } else {
                // Same fallback as onStop: return to ExerciseHome if it is in the back stack,
                // otherwise close the Activity.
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
    val groupExerciseViewModel = viewModel<GroupExerciseViewModel>()

    // ViewModel 이벤트 처리 (Toast는 Activity에서 처리)
    LaunchedEffect(groupExerciseViewModel.eventFlow) {
        groupExerciseViewModel.eventFlow.collect { event ->
            when (event) {
                is GroupExerciseViewModel.GroupExerciseEvent.ShowToast -> {
                    Toast.makeText(activity, event.message, Toast.LENGTH_SHORT).show()
                }
                is GroupExerciseViewModel.GroupExerciseEvent.NavigateBack -> {
                    val current = controller.currentDestination
                    // The pop happens only while the running screen is still current, so a late
                    // NavigateBack event cannot pop some other destination.
                    if (current?.route == NativeRoute.GroupExerciseRunning.route) {
                        controller.popBackStack()
                    }
                }
            }
        }
    }

    // leaderMemberNo 설정 (없으면 내 memberNo 사용)
    LaunchedEffect(Unit) {
        // Falls back to the user's own memberNo. When neither value is known, the result is empty
        // and no leader is set.
        val leaderNo = params.leaderMemberNo ?: MemberManager.memberNo ?: ""
        if (leaderNo.isNotEmpty()) {
            GroupExerciseManager.setLeaderMemberNo(leaderNo)
        }
    }

    // 그룹운동 멤버 목록 초기화 (한 번만)
    LaunchedEffect(Unit) {
        // This is skipped when a session is already active, so entering this screen again does not
        // reset the member list. The list starts with just the local user, and memberNo may be
        // empty when MemberManager has none.
        if (!GroupExerciseDataManager.isGroupExerciseActive.value) {
            val myMemberNo = MemberManager.memberNo ?: ""
            val leaderNo = params.leaderMemberNo ?: myMemberNo
            GroupExerciseDataManager.startSession(
                listOf(GroupExerciseDataManager.GroupExerciseMember(
                    memberNo = myMemberNo,
                    isLocalUser = true,
                ))
            )
        }
    }

    // MQTT 연결
    LaunchedEffect(Unit) {
        val channelId = params.channelId
        // A group run cannot work without a channel. A null or empty channelId closes the Activity
        // instead of connecting.
        if (!channelId.isNullOrEmpty()) {
            GroupExerciseManager.setChannelId(params.channelId)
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
        groupExerciseViewModel.startGpsWarmup()
    }

    GroupExerciseScreen(
        viewModel = groupExerciseViewModel,
        onStart = {
            // 운동 시작 — channelId 없으면 오류 보고 후 종료
            val channelId = params.channelId
            if (!channelId.isNullOrEmpty()) {
                // channelId is checked again at start because it may be missing here even though
                // the connect step also checks it. The category defaults to "exercise" when none
                // was passed.
                groupExerciseViewModel.startExercise(
                    channelId = channelId,
                    category = params.exerciseCategory ?: "exercise",
                    gender = params.gender,
                    weight = params.weight,
                    height = params.height,
                    onError = { activity.closeActivity() },
                )
            } else {
                Timber.tag("[Exercise]").e("그룹운동 시작 실패: channelId 없음")
                // The failure is reported with the leader, category and own memberNo so it can be
                // traced. The Activity is then closed.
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
        onPause = {
            // 일시 중지/재개
            groupExerciseViewModel.togglePause()
        },
        onStop = {
            // X 버튼 — 리더는 종료 상태 발행 후 종료, 멤버는 개인 종료
            stopGroupExercise(groupExerciseViewModel, activity)
        },
        onExitWithoutSaving = {
            // 종료(미저장) — 그룹운동 정리 + 이동
            stopGroupExercise(groupExerciseViewModel, activity)
        },
    )
}

/** 그룹운동 종료 — 리더는 종료 상태 발행, 이후 데이터 업로드와 웹 페이지 이동 */
private fun stopGroupExercise(viewModel: GroupExerciseViewModel, activity: NativeActivity) {
    // 1) 종료 전에 저장 여부와 운동 번호 확보
    val shouldSaveExercise = ExerciseDataManager.isSaveableExercise
    // Both values are read before stopExercise runs, so the navigation below uses them as they
    // were at the moment of stopping, whatever stopExercise changes afterwards.
    val exerciseNo = ExerciseDataManager.currentExerciseNo
    Timber.tag("[Exercise]").d(
        "stopGroupExercise: isLeaderUser=${viewModel.isLeaderUser}, " +
        "leaderMemberNo=${GroupExerciseManager.leaderMemberNo.value}, " +
        "myMemberNo=${MemberManager.memberNo}"
    )
    // 2) 핵심 상태 정리
    viewModel.stopExercise(isLocalLeader = false)
    // Only the leader publishes the end status, and only after the local session is stopped.
    // Members just stop their own session.
    if (viewModel.isLeaderUser) {
        viewModel.publishStatusEnd()
    }
    val appContext = PelreRioApp.instance.applicationContext
    // The upload runs on the app-wide scope with the application context, so it keeps going after
    // the Activity closes and never holds a reference to the Activity.
    PelreRioApp.appScope.launch(Dispatchers.IO) {
        ExerciseDataUploader.uploadAllExerciseLocationData(appContext)
    }

    // 3) 저장 가능한 운동이면 상세 페이지, 아니면 홈으로 이동 후 Activity 닫기
    if (shouldSaveExercise) {
        val webParams = JSONObject()
        webParams.put("routeName", "exercise-complete-detail-id")
        webParams.put("query", JSONObject().put("isChallenge", false))
        webParams.put("params", JSONObject().put("id", exerciseNo))
        // MQTT is disconnected in onBeforeClose rather than here, so the connection stays up until
        // just before the Activity closes. Both branches do this the same way.
        activity.navigateToWebThenClose(webParams, onBeforeClose = {
            // 닫기 직전 MQTT 정리
            viewModel.disconnectMqtt()
        }) {
            activity.closeActivity(popToHome = false)
        }
    } else {
        val webParams = JSONObject()
        webParams.put("routeName", "home")
        activity.navigateToWebThenClose(webParams, onBeforeClose = {
            viewModel.disconnectMqtt()  // 닫기 직전 정리 (위 분기와 통일)
        }) {
            activity.closeActivity(popToHome = false)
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
    val challengeVm = viewModel<ChallengeViewModel>()
    val challengeInfo by challengeVm.gpsTodayResult.collectAsState()

    // Keyed on challengeNo, so the fetch runs again if it changes. A null or empty challengeNo
    // skips the fetch, and a fetch error closes the Activity.
    LaunchedEffect(params.challengeNo) {
        if (!params.challengeNo.isNullOrEmpty()) {
            challengeVm.fetchGpsToday(params.challengeNo) {
                activity.closeActivity()
            }
        }
    }

    StartLocationScreen(
        challengeInfo = challengeInfo,
        onStartExercise = { controller.navigate(NativeRoute.ChallengeMission.route) },
        onNavigateToMessageReader = { },
        onBack = { activity.closeActivity() },
    )
}

// ─── 챌린지 미션 화면 (종료 후 상세 이동) ────
@Composable
fun ChallengeMissionRoute(
    activity: NativeActivity,
    params: NativeNavParams,
) {
    val challengeVm = viewModel<ChallengeViewModel>()
    val latestChallengeInfo by challengeVm.gpsTodayResult.collectAsState()

    // Same fetch as on the start-location screen. It is repeated here because this route gets its
    // own ChallengeViewModel instance from viewModel().
    LaunchedEffect(params.challengeNo) {
        if (!params.challengeNo.isNullOrEmpty()) {
            challengeVm.fetchGpsToday(params.challengeNo) {
                activity.closeActivity()
            }
        }
    }

    // GPS warm-up starts once each time this route enters composition. If warm-up fails, the
    // Activity closes.
    LaunchedEffect(Unit) {
        challengeVm.startGpsWarmup { activity.closeActivity() }
    }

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
                activity.closeActivity(popToHome = false)
            }
        } else {
            activity.closeActivity()
        }
    }
}
