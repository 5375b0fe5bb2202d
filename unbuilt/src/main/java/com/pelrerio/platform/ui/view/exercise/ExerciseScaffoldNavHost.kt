/*
 * Hosts a two-screen exercise flow, Home and Workout, in a Compose NavHost with slide and fade
 * transitions. The Workout screen reads the view model's flows as Compose state and hands them to
 * WorkoutScreen with start, pause, finish and stop callbacks. Finish and stop both stop the
 * workout and launch background work on the IO dispatcher. When the workout can be saved, Finish
 * closes the flow and sends a result on the main dispatcher. Otherwise Finish and Stop leave a
 * challenge by closing, or return to Home by popping the back stack.
 */
package com.pelrerio.platform.ui.view.exercise

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.PermissionManager
import com.pelrerio.platform.viewmodel.ExerciseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The nullable mission, challenge and body values are only passed through to startWorkout, and
 * challengeNo also decides whether finishing closes the flow or returns to Home.
 */
@Composable
fun ExerciseScaffoldNavHost(
    navController: NavHostController,
    startDestination: String,
    permissionManager: PermissionManager,
    onTerminateApp: () -> Unit,
    onClose: () -> Unit,
    viewModel: ExerciseViewModel,
    exerciseType: String?,
    missionTime: Double?,
    missionValue: Double?,
    challengeNo: String?,
    gender: String?,
    weight: Double?,
    height: Double?
) {
    // The graph lambda is remembered with every parameter as a key, so a change to any of them
    // builds a new graph with the fresh values captured.
    val builder = remember<NavGraphBuilder.() -> Unit>(
        permissionManager, navController, onTerminateApp, onClose,
        viewModel, exerciseType, missionTime, missionValue, challengeNo, gender, weight, height
    ) {
        {
            composable(ExerciseRoute.Home.route) {
                // Home gets the permission manager and nav controller so it can move on to Workout
                // itself.
                ExerciseHome(
                    permissionManager = permissionManager,
                    navController = navController,
                    onTerminateApp = onTerminateApp,
                    onClose = onClose
                )
            }
            composable(ExerciseRoute.Workout.route) {
                // Each stat is collected as state, so WorkoutScreen recomposes whenever the view
                // model emits a new value.
                val elapsedSeconds by viewModel.elapsedSeconds.collectAsState()
                val distance by viewModel.distance.collectAsState()
                val pace by viewModel.pace.collectAsState()
                val altitude by viewModel.altitude.collectAsState()
                val calories by viewModel.calories.collectAsState()
                val location by viewModel.currentLocation.collectAsState()
                val path by viewModel.pathCoords.collectAsState()
                val colors by viewModel.pathColors.collectAsState()
                // isRunning is read through .value instead of collectAsState.
                val isRunning = viewModel.isRunning.value
                val onStart = remember(
                    exerciseType, viewModel, missionTime, missionValue, challengeNo, gender, weight, height, onClose
                ) {
                    {
                        // A null exerciseType is sent as "exercise", and the trailing lambda lets
                        // the view model close the flow through onClose.
                        viewModel.startWorkout(
                            exerciseType = exerciseType ?: "exercise",
                            missionTime = missionTime,
                            missionValue = missionValue,
                            challengeNo = challengeNo,
                            gender = gender,
                            weight = weight,
                            height = height
                        ) { onClose() }
                    }
                }
                val onTogglePause = remember(viewModel) { { viewModel.togglePause() } }
                val onFinish = remember<() -> Unit>(viewModel, onClose, challengeNo, navController) {
                    {
                        // These three flags are read before stopWorkout runs, so the branch below
                        // uses their values as they stood when Finish was pressed, whatever
                        // stopWorkout does to them.
                        val currentIsSaveableWorkout = ExerciseDataManager.isSaveableWorkout
                        val currentExerciseNo = ExerciseDataManager.currentExerciseNo
                        val currentIsChallenge = ExerciseDataManager.isChallenge
                        viewModel.stopWorkout(saveToFirebase = true)

                        // 종료 처리는 IO 디스패처에서 실행
                        val appContext = PelreRioApp.instance.applicationContext
                        // A new scope not tied to the composition is used, so this work goes on
                        // after onClose or navigation removes the screen; the application context
                        // is used for the same reason.
                        CoroutineScope(Dispatchers.IO).launch {
                            stopWorkoutInBackground(appContext)
                        }

                        // Saveable workouts end with a result for the exercise-complete-detail-id
                        // route; other workouts just leave the screen.
                        if (currentIsSaveableWorkout) {
                            // With isChallenge true and id 12, this gives
                            // {"routeName":"exercise-complete-detail-id","query":{"isChallenge":true},"params":{"id":12}}.
                            val resultData = JSONObject().apply {
                                put("routeName", "exercise-complete-detail-id")
                                put("query", JSONObject().put("isChallenge", currentIsChallenge))
                                put("params", JSONObject().put("id", currentExerciseNo))
                            }
                            // onClose runs before the result is sent, because the send is queued
                            // on the main dispatcher and does not start until this callback
                            // returns.
                            onClose()
                            CoroutineScope(Dispatchers.Main).launch {
                                sendWorkoutResult(resultData)
                            }
                        } else {
                            // A challenge run has no Home to go back to in this flow, so it closes
                            // instead of popping.
                            if (challengeNo != null) {
                                onClose()
                            } else {
                                // inclusive is false, so the stack is popped back to Home and Home
                                // itself stays as the visible screen.
                                navController.popBackStack(ExerciseRoute.Home.route, false)
                            }
                        }
                    }
                }
                val onDismiss = remember { {} }
                // Stop follows the same path as Finish, but it launches the discard work and never
                // sends a result.
                val onStop = remember<() -> Unit>(viewModel, challengeNo, onClose, navController) {
                    {
                        viewModel.stopWorkout(saveToFirebase = true)

                        // 종료 처리는 IO 디스패처에서 실행
                        val appContext = PelreRioApp.instance.applicationContext
                        CoroutineScope(Dispatchers.IO).launch {
                            discardWorkoutInBackground(appContext)
                        }

                        if (challengeNo != null) {
                            onClose()
                        } else {
                            navController.popBackStack(ExerciseRoute.Home.route, false)
                        }
                    }
                }
                WorkoutScreen(
                    elapsedSeconds = elapsedSeconds,
                    distance = distance,
                    pace = pace,
                    altitude = altitude,
                    calories = calories,
                    isRunning = isRunning,
                    currentLocation = location,
                    pathCoords = path,
                    pathColors = colors,
                    onStart = onStart,
                    onTogglePause = onTogglePause,
                    onFinish = onFinish,
                    onDismiss = onDismiss,
                    onStop = onStop
                )
            }
        }
    }

    // Going forward, the new screen slides in from the right over 300 ms and fades in over 100 ms
    // while the old one fades out. Going back, Workout slides out to the right by its full width
    // while Home fades in.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        // Forward: Home -> Workout (Slide from Right)
        enterTransition = {
            slideIntoContainer(
                AnimatedContentTransitionScope.SlideDirection.Left,
                animationSpec = tween(300)
            ) + fadeIn(animationSpec = tween(100))
        },
        exitTransition = {
            fadeOut(animationSpec = tween(300))
        },
        // Backward: Workout -> Home (Current View slides OUT to Right, Home fades in)
        popEnterTransition = {
            // Home (previous) simply fades in
            fadeIn(animationSpec = tween(100))
        },
        popExitTransition = {
            // Workout (current) slides out to Right
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Right,
                animationSpec = tween(300),
                targetOffset = { it }
            ) + fadeOut(animationSpec = tween(100))
        },
        builder = builder
    )
}
