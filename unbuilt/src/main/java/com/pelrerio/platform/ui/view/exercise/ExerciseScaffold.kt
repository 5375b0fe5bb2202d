/*
 * Builds the exercise screen shell around a navigation host. It turns an optional JSON object of
 * launch parameters into nullable typed values and picks a start destination from `route`. The
 * result is wrapped in `BaseLayout`, whose header, footer, title, tab and background follow the
 * view model's state flows. A launched effect collects the view model's event flow and turns each
 * event into a back-stack pop, a result submission followed by `onClose`, or a plain `onClose`.
 * The header config and right-side icons are looked up by the current back-stack route.
 */
package com.pelrerio.platform.ui.view.exercise

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pelrerio.platform.R
import com.pelrerio.platform.manager.PermissionManager
import com.pelrerio.platform.ui.components.BaseLayout
import com.pelrerio.platform.viewmodel.ExerciseViewModel
import com.pelrerio.platform.viewmodel.ExerciseViewModel.ExerciseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ExerciseScaffold(
    permissionManager: PermissionManager,
    viewModel: ExerciseViewModel = viewModel(),
    navController: NavHostController = rememberNavController(),
    route: String? = null,
    params: JSONObject? = null,
    onClose: () -> Unit = {},
    onFinish: () -> Unit = {},
) {
    val ctx = LocalContext.current

    // ✅ 외부(Activity) JSON → 화면 파라미터 변환
    val challengeNo = params?.optString("challengeNo", "").takeIf { !it.isNullOrEmpty() }
    // `optString` falls back to an empty string when the key is absent, and `takeIf` maps that to
    // null. So a missing key, an empty value or a null `params` all give null, here and for
    // `challengeNo` above.
    val exerciseType = params?.optString("exerciseType", "").takeIf { !it.isNullOrEmpty() }
    // The `has` check makes a missing key give null rather than `optDouble`'s NaN default. A
    // present but non-numeric value still comes back as NaN.
    val missionTime = params?.takeIf { it.has("missionTime") }?.optDouble("missionTime")
    val missionValue = params?.takeIf { it.has("missionValue") }?.optDouble("missionValue")
    // The launch parameter is read under the key "gender" but held as `sex`.
    val sex = params?.optString("gender", "").takeIf { !it.isNullOrEmpty() }
    // Same has-then-optDouble pattern as `missionTime`, so an absent weight or height is null, not
    // NaN.
    val weight = params?.takeIf { it.has("weight") }?.optDouble("weight")
    val height = params?.takeIf { it.has("height") }?.optDouble("height")

    // 시작 탭 고정
    LaunchedEffect(Unit) { viewModel.selectTab(0) }

    // 뒤로가기/서브화면 결과 SharedFlow 처리
    LaunchedEffect(viewModel.eventFlow) {
        // `collect` suspends for the life of the effect and handles events one at a time in
        // emission order. Keying the effect on `eventFlow` restarts collection if the view model
        // exposes a different flow instance.
        viewModel.eventFlow.collect { ev ->
            when (ev) {
                is ExerciseEvent.BackExercise -> {
                    // 운동 화면 → 동작 선택으로 복귀
                    navController.popBackStack(ExerciseRoute.Workout.route, inclusive = false)
                }
                is ExerciseEvent.GoBackTo -> {
                    // `inclusive = false` keeps the target destination on top. If that route is
                    // not on the back stack, `popBackStack` returns false and nothing is popped.
                    navController.popBackStack(ev.route, inclusive = false)
                }
                is ExerciseEvent.FinishWith -> {
                    Log.d("2222", "FinishWith 실행")

                    // The payload is serialized once; the same JSON string is logged and then sent
                    // together with the challenge number read from `params`.
                    val jsonResult = ev.payload.toJson()
                    Log.d("2222", jsonResult)
                    com.pelrerio.platform.api.PelreRioApi.answerChallengeResult(challengeNo!!, jsonResult)
                    onClose()
                }
                // `Cancel` is matched by equality rather than `is`, so it is a single object
                // event.
                ExerciseEvent.Cancel -> {
                    onClose()
                }
            }
        }
    }

    // 시작 화면을 route 파라미터에 따라 결정
    val startRoute = when (route) {
        // Both the workout route and "exercise-countDown" start on Workout. Any other value,
        // including null, starts on Home.
        ExerciseRoute.Workout.route, "exercise-countDown" -> ExerciseRoute.Workout.route
        else -> ExerciseRoute.Home.route
    }

    // 화면 상태
    val showHeader by viewModel.showHeader.collectAsState()
    val showFooter by viewModel.showFooter.collectAsState()
    val headerTitle by viewModel.headerTitle.collectAsState()
    // Each `collectAsState` value recomposes this scaffold when the matching view model flow
    // emits.
    val selectedTab by viewModel.selectedTabIndex.collectAsState()
    val bg by viewModel.contentBackgroundColor.collectAsState()


    // 현재 라우트
    val currentEntry by navController.currentBackStackEntryAsState()
    // Before the navigation graph has produced its first back-stack entry, `currentEntry` is null,
    // so the start route decides the header.
    val currentRoute = currentEntry?.destination?.route ?: startRoute

    // 헤더 설정(현재 라우트 기준, 그 외엔 홈 설정)
    val headerConfig = when (currentRoute) {
        ExerciseRoute.Home.route -> ExerciseRoute.Home.headerConfig
        ExerciseRoute.Workout.route -> ExerciseRoute.Workout.headerConfig
        else -> ExerciseRoute.Home.headerConfig
    }

    // Only Home has an entry here. On Workout, or any other route, the lookup passed as
    // `headerRight` finds nothing and an empty slot is rendered.
    val headerRight = mapOf<String, @Composable RowScope.() -> Unit>(
        ExerciseRoute.Home.route to {
            // 알림 아이콘
            Box(
                modifier =  Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        CoroutineScope(Dispatchers.IO).launch {
                            // The launched call runs on an IO coroutine that the screen does not
                            // wait for. `onClose` is called right after launching, in the same
                            // click.
                            ExerciseScaffoldRouteAction()
                        }

                        onClose()
                    }
                )
            ) {
                // `Color.Unspecified` leaves the drawable's own colors untinted.
                Icon(
                    painter = painterResource(id = R.drawable.ic_bell),
                    contentDescription = "Notifications",
                    tint = Color.Unspecified
                )
            }

            // 마이 아이콘
            Box(
                modifier =  Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        CoroutineScope(Dispatchers.IO).launch {
                            // Same launch-then-close behavior as the bell icon.
                            ExerciseScaffoldRouteAction()
                        }

                        onClose()
                    }
                )
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_my),
                    contentDescription = "My",
                    tint = Color.Unspecified
                )
            }

        },
    )

    // 하단 탭 리스너
    val onSelectTab: (Int) -> Unit = remember(viewModel, onClose) {
        { index ->
            viewModel.selectTab(index)
            // index 0 제외하고 자동 닫힘
            if (index != 0) {
                // For example, picking tab 2 first stores index 2 in the view model and then
                // closes the screen. Picking tab 0 only stores the index.
                onClose()
            }
        }
    }

    // A back handler is passed only when the current header config shows navigation; otherwise
    // `onBackClick` is null.
    BaseLayout(
        config = headerConfig,
        title = headerTitle,
        showHeader = showHeader,
        showFooter = showFooter,
        headerRight = headerRight[currentRoute] ?: {},
        selectedTabIndex = selectedTab,
        onTabSelected = onSelectTab,
        contentBackgroundColor = bg,
        onBackClick = if (headerConfig.showNavigation) { { navController.popBackStack() } } else null,
    ) {
        // Arguments are positional, so any change here must follow `ExerciseScaffoldContent`'s
        // parameter order. The parsed launch values are passed down still nullable.
        ExerciseScaffoldContent(
            navController,
            startRoute,
            permissionManager,
            onFinish,
            onClose,
            viewModel,
            exerciseType,
            missionTime,
            missionValue,
            challengeNo,
            sex,
            weight,
            height,
        )
    }

}
