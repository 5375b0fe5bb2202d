/*
 * Reads the current GPS result and hands it to the start-location screen with three callbacks:
 * starting navigates to the mission route, closing calls handleClose with the start route, and the
 * usage-settings callback does nothing.
 */
package com.pelrerio.platform.ui.view.challenge

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult

@Composable
private fun AnimatedContentScope.StartLocationContent(
    navController: NavHostController,
    onClose: () -> Unit,
    startRoute: String,
    gpsTodayResultState: androidx.compose.runtime.State<GpsTodayResult?>
) {
    val result = gpsTodayResultState.value

    // Each callback is remembered against what it captures, so recomposition reuses the same
    // lambda until those inputs change.
    val onStartExercise: () -> Unit = remember(navController) { { navController.navigate(ChallengeRoute.Mission.route) } }
    val onOpenUsageSettings: () -> Unit = remember { { } }
    val onCloseScaffold = remember(onClose, navController, startRoute) {
        { handleClose(onClose, navController, startRoute) }
    }
    StartLocationScreen(
        result = result,
        onStartExercise = onStartExercise,
        onOpenUsageSettings = onOpenUsageSettings,
        onClose = onCloseScaffold
    )
}
