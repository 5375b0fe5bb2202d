package com.pelrerio.platform.activity

import androidx.navigation.NavController
import com.pelrerio.platform.viewmodel.ExerciseViewModel
import kotlinx.coroutines.flow.FlowCollector

// Collector(exerciseEvent).
private class ExerciseWorkoutEventCollector(
    private val params: NativeNavParams,
    private val activity: NativeActivity,
    private val navController: NavController
) : FlowCollector<ExerciseViewModel.ExerciseEvent> {
    override suspend fun emit(value: ExerciseViewModel.ExerciseEvent) {
        when (value) {
            is ExerciseViewModel.ExerciseEvent.ExerciseStartFailed -> {
                // exercise.start 실패 -> exerciseHome 으로
                if (params.challengeNo != null) {
                    activity.closeActivity()
                } else if (navController.currentDestination?.route != NativeRoute.ExerciseHome.route) {
                    // Pops back to exercise home, keeping it; returns false when it is not on the
                    // back stack.
                    if (!navController.popBackStack(
                            route = NativeRoute.ExerciseHome.route,
                            inclusive = false
                        )
                    ) {
                        // No exercise home to go back to, so the activity is closed.
                        activity.closeActivity()
                    }
                }
            }
        }
    }
}
