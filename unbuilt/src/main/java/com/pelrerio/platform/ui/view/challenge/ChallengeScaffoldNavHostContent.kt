/*
 * Hosts the challenge screen's navigation graph with two routes. The start-location route
 * immediately forwards to the mission route, and the mission route renders GpsMissionScreen with
 * the constructor-supplied callbacks, view model, challenge number and current GPS result. Forward
 * navigation slides in from the left with a fade, while back navigation fades in and slides the
 * leaving screen out to the right.
 */
package com.pelrerio.platform.ui.view.challenge

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.viewmodel.ChallengeViewModel

/** 챌린지 화면의 NavHost 본문 */
internal class ChallengeScaffoldNavHostContent(
    private val navController: NavHostController,
    private val startDestination: String,
    private val gpsTodayResult: State<GpsTodayResult>,
    private val onClose: () -> Unit,
    private val startRoute: String,
    private val viewModel: ChallengeViewModel,
    private val challengeNo: String,
) {
    @Composable
    operator fun invoke() {
        NavHost(
            navController = navController,
            startDestination = startDestination,
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) + fadeIn(tween(100)) },
            exitTransition = { fadeOut(tween(300)) },
            popEnterTransition = { fadeIn(tween(100)) },
            popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) + fadeOut(tween(100)) },
        ) {
            composable(ChallengeRoute.StartLocation.route) {
                // 시작 위치 화면에 들어오면 바로 미션 화면으로 넘어감
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    // Popping the start route inclusively removes it from the back stack, so going
                    // back from the mission does not land on the waiting screen and trigger the
                    // forward jump again.
                    navController.navigate(ChallengeRoute.Mission.route) {
                        popUpTo(ChallengeRoute.StartLocation.route) {
                            inclusive = true
                        }
                    }
                }
                // Shown only until the navigation launched by the effect above takes over.
                GpsMissionWaitingScreen()
            }
            composable(ChallengeRoute.Mission.route) {
                // Reading gpsTodayResult.value here makes the mission screen recompose whenever
                // the state holds a new result.
                GpsMissionScreen(
                    navController = navController,
                    onClose = onClose,
                    startRoute = startRoute,
                    viewModel = viewModel,
                    challengeNo = challengeNo,
                    gpsTodayResult = gpsTodayResult.value,
                )
            }
        }
    }
}
