/*
 * Connects the exercise home screen to the navigation host through two remembered callbacks. One
 * moves to the workout route, but only while home is the current destination. The other tells the
 * WebView to show its index page and then closes. Both are passed to ExerciseHomeScreen with the
 * permission manager and the terminate callback.
 */
package com.pelrerio.platform.ui.view.exercise

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.PermissionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ExerciseHomeScreen을 NavHost에 연결하는 함수.
 */
@Composable
fun AnimatedContentScope.ExerciseHomeDestination(
    entry: NavBackStackEntry,
    permissionManager: PermissionManager?,
    navController: NavHostController,
    onTerminateApp: () -> Unit,
    onClose: () -> Unit
) {
    // 서브 화면(운동 중 등)에서도 이 entry가 BackStack에 남아있으므로 
    // 현재 동작 처리가 유효한지 확인하는 안전장치
    val onEndExercise = remember(navController) { {
        if (navController.currentDestination?.route == ExerciseRoute.Home.route) {
            navController.navigate(ExerciseRoute.Workout.route) {
                // If the workout route is already on top, it is not pushed a second time.
                launchSingleTop = true
            }
        }
    } }
    
    val onNavigate = remember(onClose) { {
        // WebView에 index 화면으로의 이동을 알린 뒤 닫음
        CoroutineScope(Dispatchers.IO).launch {
            // This runs in a new IO coroutine that nothing waits for, so the emit may finish after
            // onClose has run.
            PelreRioApp.webViewCommandFlow.emit(
                PelreRioApp.WebViewCommand("onNativeNavigation", "'index'")
            )
        }
        onClose()
    } }

    ExerciseHomeScreen(
        permissionManager = permissionManager,
        onStartExercise = onEndExercise,
        onTerminateApp = onTerminateApp,
        onNavigateNative = onNavigate
    )
}
