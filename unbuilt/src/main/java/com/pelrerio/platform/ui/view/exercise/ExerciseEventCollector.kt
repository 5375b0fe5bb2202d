/*
 * Handles events from the exercise view model's flow. When a workout fails to start, a set
 * challengeNo closes the whole flow through onClose. Otherwise the back stack is returned to the
 * home route.
 */
package com.pelrerio.platform.ui.view.exercise

import androidx.navigation.NavHostController

import com.pelrerio.platform.viewmodel.ExerciseViewModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * ExerciseViewModel의 이벤트를 처리하는 콜렉터.
 */
class ExerciseEventCollector(
    private val challengeNo: String?,
    private val onClose: () -> Unit,
    private val navController: NavHostController
) : FlowCollector<ExerciseViewModel.ExerciseEvent> {

    override suspend fun emit(event: ExerciseViewModel.ExerciseEvent) {
        // This is the only event branch, so any other event type is ignored.
        when (event) {
            is ExerciseViewModel.ExerciseEvent.WorkoutStartFailed -> {
                if (challengeNo != null) {
                    // 챌린지 루팅이면 완전 종료
                    onClose()
                } else {
                    // 일반 운동이면 홈으로 이동
                    if (navController.currentDestination?.route != ExerciseRoute.Home.route) {
                        // Pops back to home while keeping home itself (inclusive is false). The
                        // route check above skips this when home is already current.
                        navController.popBackStack(ExerciseRoute.Home.route, false)
                    }
                }
            }
        }
    }
}
