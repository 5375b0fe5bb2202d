/*
 * Hosts a challenge flow screen. It reads an optional challengeNo from params and asks the view
 * model for today's GPS data for that challenge. It then picks Mission or StartLocation as the
 * start route. On each navigation change, the current back-stack route selects a ChallengeRoute
 * whose headerConfig sets BaseLayout's header, footer and close handler, while
 * ChallengeScaffoldContent renders the body. Every close path runs handleClose, which calls
 * onClose first.
 */
package com.pelrerio.platform.ui.view.challenge

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.UIStateManager
import com.pelrerio.platform.ui.components.BaseLayout
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.viewmodel.ChallengeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ChallengeScaffold(
    model: ChallengeViewModel = viewModel(),
    controller: NavHostController = rememberNavController(),
    startRoute: String? = null,
    params: JSONObject? = null,
    onClose: () -> Unit = {}
) {
    // params에서 challengeNo 추출
    val challengeNo = params?.optString("challengeNo", "")?.takeIf { it.isNotEmpty() }

    // Collected as Compose state, so each new value the view model emits recomposes this scaffold
    // and reaches the content.
    val gpsTodayResult by model.gpsTodayResult.collectAsState()

    /**
     * 닫기/뒤로가기 처리 함수
     */
    fun handleClose(
        onClose: () -> Unit,
        controller: NavHostController,
        currentRoute: String?,
        navigateToDetail: Boolean = false,
        exerciseId: String? = null
    ) {
        // onClose를 항상 먼저 호출
        onClose()

        // Prefers the controller's live destination over the passed route, which callers give as
        // startRoute and may be null; the passed value is used only when the controller has no
        // destination.
        val actualCurrentRoute = controller.currentDestination?.route ?: currentRoute

        // StartLocation 페이지에서는 onClose만 호출
        if (actualCurrentRoute != ChallengeRoute.StartLocation.route) {
            // 상세 이동이 요청되면 exercise-complete-detail로 이동
            if (navigateToDetail && !exerciseId.isNullOrEmpty()) {
                // WebView로 네비게이션 데이터 전달 (query.isChallenge = true)
                val navigationData = JSONObject()
                // Builds
                // {"routeName":"exercise-complete-detail-id","query":{"isChallenge":true},"params":{"id":exerciseId}}
                // and sends it to the WebView as a string.
                navigationData.put("routeName", "exercise-complete-detail-id")
                val queryData = JSONObject().apply {
                    put("isChallenge", true)
                }
                navigationData.put("query", queryData)
                val paramsData = JSONObject().apply {
                    put("id", exerciseId)
                }
                navigationData.put("params", paramsData)

                // WebViewCommand로 전달 (onClose 호출 후 약간의 딜레이를 둠)
                CoroutineScope(Dispatchers.Main).launch {
                    // This scope is created on the spot rather than tied to the composition, so
                    // the 300 ms wait and the emit still run after onClose has dismissed the
                    // screen.
                    delay(300)
                    PelreRioApp.webViewCommandFlow.emit(
                        PelreRioApp.WebViewCommand("onNativeNavigation", navigationData.toString())
                    )
                }
            }
        }
    }

    // challengeNo가 있으면 gpsToday 조회
    LaunchedEffect(challengeNo) {
        // Keyed on challengeNo, so the fetch reruns only when that value changes. A null value,
        // including a blank "challengeNo" in params, skips the fetch entirely.
        challengeNo?.takeIf { it.isNotEmpty() }?.let { challengeNoValue ->
            model.fetchGpsToday(challengeNoValue) {
                // This is the failure callback: the error dialog's confirm button closes the flow
                // through the same path as the header close button.
                UIStateManager.dialogState.show(
                    DialogData(
                        title = "오류",
                        message = "데이터를 불러오는데 실패했습니다.\n확인 후 다시 시도해주세요.",
                        confirmText = "확인",
                        onConfirm = {
                            // 오류 확인 시 닫기 처리
                            handleClose(onClose, controller, startRoute)
                        }
                    )
                )
            }
        }
    }

    // startRoute가 Mission이면 Mission, 그 외(null, StartLocation)는 StartLocation을 기본값으로 사용
    val route = if (startRoute == ChallengeRoute.Mission.route) {
        // For example, a startRoute of null, StartLocation or any unknown string all start at
        // StartLocation.
        ChallengeRoute.Mission.route
    } else {
        ChallengeRoute.StartLocation.route
    }

    // Reading this state recomposes on every navigation. Before the graph has an entry it is null,
    // and the header falls back to the start route.
    val navBackStackEntry = controller.currentBackStackEntryAsState().value
    val currentRoute = navBackStackEntry?.destination?.route ?: route

    // 현재 라우트에 따른 헤더 설정 가져오기
    val routeDef = when (currentRoute) {
        // Any route other than these two gets the StartLocation header settings.
        ChallengeRoute.StartLocation.route -> ChallengeRoute.StartLocation
        ChallengeRoute.Mission.route -> ChallengeRoute.Mission
        else -> ChallengeRoute.StartLocation  // 기본값
    }
    val headerConfig = routeDef.headerConfig
    
    // 헤더/푸터 세팅
    val showHeader = headerConfig.showHeader
    val showFooter = headerConfig.showFooter
    val bgColor = Color(0xFFF1F1F1) // 전체 배경색

    // 헤더 타이틀은 사용하지 않음
    val title = ""
    
    val shouldShowHeader = showHeader

    // When showNavigation is false, null is passed, so no close handler is supplied.
    BaseLayout(
        route = headerConfig,
        title = title,
        showHeader = shouldShowHeader,
        showFooter = showFooter,
        bgColor = bgColor,
        0,
        // 헤더의 닫기 버튼 핸들러
        onClickClose = if (headerConfig.showNavigation) {
            { handleClose(onClose, controller, startRoute) }
        } else null
    ) {
        // Receives the fixed start route, not currentRoute, so later navigation does not change
        // the route it is given.
        ChallengeScaffoldContent(
            controller = controller,
            route = route,
            gpsTodayResult = gpsTodayResult,
            onClose = onClose,
            startRoute = startRoute,
            model = model,
            challengeNo = challengeNo
        )
    }
}
