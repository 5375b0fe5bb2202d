/*
 * Defines a closed set of exercise screens, each pairing a navigation route string with its header
 * settings.
 */
package com.pelrerio.platform.ui.view.exercise

import com.pelrerio.platform.ui.components.HeaderConfig
import com.pelrerio.platform.ui.components.HeaderTitleAlignment

/**
 * Exercise 기능 전용 Route 정의
 */
sealed class ExerciseRoute(
    val route: String,
    val headerConfig: HeaderConfig
) {
    /**
     * Sets the title alignment to Start explicitly and hides the header action.
     */
    data object Home : ExerciseRoute(
        route = "exercise",
        headerConfig = HeaderConfig(
            false,
            title = "운동",
            titleAlignment = HeaderTitleAlignment.Start,
            showAction = false
        )
    )

    /**
     * Omits titleAlignment, so HeaderConfig's default alignment applies here.
     */
    data object Workout : ExerciseRoute(
        route = "exercise-workingOut",
        headerConfig = HeaderConfig(
            false,
            title = "운동 중",
            showAction = false
        )
    )
}
