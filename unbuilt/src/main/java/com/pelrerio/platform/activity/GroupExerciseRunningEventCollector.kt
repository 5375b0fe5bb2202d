package com.pelrerio.platform.activity

import androidx.navigation.NavController
import com.pelrerio.platform.viewmodel.GroupExerciseViewModel
import kotlinx.coroutines.flow.FlowCollector

// Collector(groupExerciseEvent).
private class GroupExerciseRunningEventCollector(
    private val navController: NavController,
    private val activity: NativeActivity
) : FlowCollector<GroupExerciseViewModel.GroupExerciseEvent> {
    override suspend fun emit(value: GroupExerciseViewModel.GroupExerciseEvent) {
        when (value) {
            is GroupExerciseViewModel.GroupExerciseEvent.ExerciseStartFailed -> {
                // exercise.start 실패 -> exerciseHome 으로
                if (navController.currentDestination?.route != NativeRoute.ExerciseHome.route) {
                    // Keeps exercise home and drops the screens above it; false means it is not on
                    // the stack.
                    if (!navController.popBackStack(
                            route = NativeRoute.ExerciseHome.route,
                            inclusive = false
                        )
                    ) {
                        // Exercise home is missing from the back stack, so the activity closes.
                        activity.closeActivity()
                    }
                }
            }
        }
    }
}
