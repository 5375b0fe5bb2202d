/*
 * Defines the two challenge step screens, each pairing a route string with its header settings,
 * and lets callers test whether a route string is one of them.
 */
package com.pelrerio.platform.ui.view.challenge

import com.pelrerio.platform.ui.components.HeaderConfig

/**
 * 오프아웃 스텝 화면 상태 정의
 *
 * @property route 각 화면의 라우트
 */
sealed class ChallengeRoute(
    val route: String,
    val headerConfig: HeaderConfig
) {
    data object StartLocation: ChallengeRoute(
        "challenge-stepOut-startLocation",
        HeaderConfig(
            showNavIcon = true,
            showDivider = true,
            showActions = false
        )
    )

    /**
     * Mission hides the navigation icon and passes no showDivider, so HeaderConfig's default
     * applies.
     */
    data object Mission: ChallengeRoute(
        "challenge-stepOut-mission",
        HeaderConfig(
            showNavIcon = false,
            showActions = false
        )
    )

    companion object {
        /**
         * Only an exact match with one of the two routes returns true, so a null route gives
         * false.
         */
        fun isChallengeRoute(route: String?): Boolean =
            route == StartLocation.route || route == Mission.route
    }
}
