/*
 * Drives the GPS challenge screen. It reads live exercise metrics from ExerciseDataManager and the
 * current mission order from ChallengeViewModel, asks the view model for mission status, and
 * switches from GpsMissionScreen to GpsMissionResultScreen once a status of 200 comes back. Two
 * paths ask for status: a one-minute loop restarted on every location or order change, and a
 * one-shot check on every remaining-time or order change. On success, both paths store a
 * GpsMissionResultData in composable state and call stopGpsMission. Stopping by hand goes through
 * a dialog that pauses location tracking until the user answers.
 */
package com.pelrerio.platform.ui.view.challenge

import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.*
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.LocationForegroundServiceManager
import com.pelrerio.platform.manager.UIStateManager
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.utils.HapticUtils
import com.pelrerio.platform.utils.formatElapsedTime
import com.pelrerio.platform.viewmodel.ChallengeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// GPS 타입 챌린지 화면 — 미션 진행 화면과 미션 결과 화면을 표시
internal class ChallengeScaffoldComposable(
    private val onClose: () -> Unit,
    private val navController: NavHostController,
    private val startRoute: String,
    private val viewModel: ChallengeViewModel,
    private val challengeNo: String?,
    private val gpsTodayResult: State<GpsTodayResult?>
) {

    /**
     * Runs again on every recomposition. The screen's mutable state lives in the remember blocks
     * below, so it survives recomposition but is lost when this entry leaves composition.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        val context = LocalContext.current
        // The one-minute loop is launched here, so it is tied to this composition. The status
        // requests run in viewModelScope instead and can finish after the screen is gone.
        val coroutineScope = rememberCoroutineScope()
        // Holds the running loop so the next effect run can cancel it before starting another.
        var gpsTimerJob by remember { mutableStateOf<Job?>(null) }
        var gpsStatusCheckTimer by remember { mutableStateOf(false) }
        var isCurrentLocationZone by remember { mutableStateOf(false) }
        // A non-null value switches the screen to the result view and enables the BackHandler.
        var gpsMissionResult by remember { mutableStateOf<GpsMissionResultData?>(null) }
        // Set only by the remaining-time check on success; after that, that effect returns at
        // once.
        var gpsStatusChecked by remember { mutableStateOf(false) }
        var gpsMinuteHasPassedOnce by remember { mutableLongStateOf(0L) }

        // 미션 결과 표시 중 뒤로가기 → 챌린지 종료 처리
        BackHandler(enabled = gpsMissionResult != null) {
            // The fallbacks of false and null are never hit in practice, because the handler is
            // enabled only while gpsMissionResult is non-null.
            handleChallengeClose(
                onClose = onClose, navController = navController, startRoute = startRoute,
                isChallengeSuccess = gpsMissionResult?.isSuccess ?: false,
                exerciseNo = gpsMissionResult?.exerciseNo
            )
        }

        // GPS 미션 중단 — 사용자 확인 Dialog → 중단 + 종료
        val showGpsPauseDialog: () -> Unit = remember(context, viewModel, challengeNo, onClose, navController, startRoute) {
            {
                HapticUtils.startHapticFeedback(context)
                // 종료 여부 선택 전까지 위치 추적 일시정지 (계속 진행/닫기 시 재개)
                LocationForegroundServiceManager.getInstance().pauseLocationTracking()

                // The dialog's callbacks settle the tracking state: positive stops tracking
                // through confirmStopAndClose, while negative and dismiss resume it.
                UIStateManager.dialogState.show(
                    DialogData(
                        title = "챌린지를 종료할까요?",
                        message = "지금 종료하면 진행 기록이 모두 사라져요.",
                        positiveText = "종료",
                        negativeText = "계속 진행",
                        onPositiveClick = {
                            confirmStopAndClose(viewModel, challengeNo, onClose, navController, startRoute)
                        },
                        onNegativeClick = {
                            LocationForegroundServiceManager.getInstance().resumeLocationTracking()
                        },
                        onDismiss = {
                            LocationForegroundServiceManager.getInstance().resumeLocationTracking()
                        }
                    )
                )
            }
        }

        // Each StateFlow update recomposes the screen. The metrics carry the latitude, longitude,
        // elapsedTime and remainTime read below.
        val exercises = ExerciseDataManager.isExerciseActive.collectAsState()
        val exercisePaused = ExerciseDataManager.isExercisePaused.collectAsState()
        val exerciseMetrics = ExerciseDataManager.metricsFlow.collectAsState()
        val gpsMissionOrder = viewModel.curMissionOrder.collectAsState()

        // Computed per composition. The effects read the value captured when they start, not later
        // changes.
        val isExerciseRunning = exercises.value && !exercisePaused.value

        // 위치·미션 순서 변경 시 1분 주기 미션 상태 확인 타이머 재시작
        LaunchedEffect(
            exerciseMetrics.value.latitude, exerciseMetrics.value.longitude, gpsMissionOrder.value
        ) {
            // The loop lives in the remembered scope, not the effect's scope, so restarting the
            // effect alone would not stop it. Because latitude and longitude are keys, every
            // location update restarts the 60-second wait.
            gpsTimerJob?.cancel()

            // When the exercise is not running at a key change, the old loop is cancelled and none
            // replaces it.
            if (isExerciseRunning) {
                gpsTimerJob = coroutineScope.launch {
                    while (isActive) {
                        gpsStatusCheckTimer = true

                        // The first check fires a full minute after launch, not immediately.
                        delay(60000L)

                        gpsMinuteHasPassedOnce = System.currentTimeMillis()

                        // return@launch ends the whole loop, not just this pass, while no today
                        // result is loaded.
                        val todayChallenge = gpsTodayResult.value ?: return@launch
                        // A latitude of 0.0 is treated as no fix and sent as null.
                        val distanceToDest = if (exerciseMetrics.value.latitude == 0.0) null
                        else LatLng(exerciseMetrics.value.latitude, exerciseMetrics.value.longitude)

                        // The request is not awaited. The loop goes straight back to the next
                        // delay, and cancelling gpsTimerJob does not cancel a request already
                        // sent.
                        viewModel.viewModelScope.launch {
                            val result = withContext(Dispatchers.IO) {
                                    // Order 1 sends mission1Value as dist and mission2Value as
                                    // timer; any other order swaps them. With mission1Value 3 and
                                    // mission2Value 500, order 1 sends dist 3.0 with 500 as timer
                                    // text, and order 2 sends dist 500.0 with 3 as timer text.
                                    if (gpsMissionOrder.value == 1) {
                                        viewModel.getGpsMissionStatus(
                                            exerciseNo = challengeNo ?: "",
                                            dist = todayChallenge.mission1Value.toDouble(),
                                            distanceToDest = distanceToDest,
                                            timer = todayChallenge.mission2Value.toString(),
                                            totalTime = exerciseMetrics.value.elapsedTime,
                                            fitElapsedTime = exerciseMetrics.value.elapsedTime
                                        )
                                    } else {
                                        viewModel.getGpsMissionStatus(
                                            exerciseNo = challengeNo ?: "",
                                            dist = todayChallenge.mission2Value.toDouble(),
                                            distanceToDest = distanceToDest,
                                            timer = todayChallenge.mission1Value.toString(),
                                            totalTime = exerciseMetrics.value.elapsedTime,
                                            fitElapsedTime = exerciseMetrics.value.elapsedTime
                                        )
                                    }
                                }

                            // A null result changes nothing. The title follows the mission number
                            // in the response, not the current order.
                            result?.let { missionResult ->
                                    val resultTitle = if (missionResult.mission == 1) todayChallenge.mission1Description ?: ""
                                        else todayChallenge.mission2Description ?: ""

                                    // Only status 200 counts as success; any other status leaves
                                    // the progress screen shown.
                                    val isSuccess = missionResult.status == 200

                                    // 미션 성공 시 결과 화면 표시
                                    if (isSuccess) {
                                        // Writing this state from the view-model coroutine
                                        // recomposes the screen into the result view.
                                        gpsMissionResult = GpsMissionResultData(
                                            exerciseNo = challengeNo,
                                            isSuccess = true,
                                            title = resultTitle,
                                            description = "미션에 성공하셨어요. 너무 멋져요!",
                                            elapsedTime = formatElapsedTime(exerciseMetrics.value.elapsedTime),
                                            secondStatLabel = "달성 기록",
                                            secondStatValue = "미션 도달"
                                        )

                                        // Once the stop succeeds, the view model reloads the
                                        // current GPS exercise.
                                        viewModel.stopGpsMission(
                                            exerciseNo = challengeNo ?: "",
                                            onSuccess = {
                                                viewModel.getCurExerciseGps()
                                            }
                                        )

                                        // Timer Job 종료
                                        gpsTimerJob?.cancel()
                                        // Cancelling from inside the request ends the loop.
                                        // Clearing the field makes the next effect run's cancel a
                                        // no-op.
                                        gpsTimerJob = null
                                    }
                                }

                        }
                    }
                }
            }
        }

        // 남은 시간·미션 순서 변경 시 미션 상태 확인
        LaunchedEffect(exerciseMetrics.value.remainTime, gpsMissionOrder.value) {
            // Fires on every remainTime update while the exercise runs, until the first success.
            if (!isExerciseRunning || gpsStatusChecked) {
                return@LaunchedEffect
            }

            val todayChallenge = gpsTodayResult.value ?: return@LaunchedEffect
            val distanceToDest = if (exerciseMetrics.value.latitude == 0.0) null
            else LatLng(exerciseMetrics.value.latitude, exerciseMetrics.value.longitude)

            // There is no delay here, so rapid remainTime updates can put several requests in
            // flight before gpsStatusChecked is set.
            viewModel.viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                        if (gpsMissionOrder.value == 1) {
                            viewModel.getGpsMissionStatus(
                                exerciseNo = challengeNo ?: "",
                                dist = todayChallenge.mission1Value.toDouble(),
                                distanceToDest = distanceToDest,
                                timer = todayChallenge.mission2Value.toString(),
                                totalTime = exerciseMetrics.value.elapsedTime,
                                fitElapsedTime = exerciseMetrics.value.elapsedTime
                            )
                        } else {
                            viewModel.getGpsMissionStatus(
                                exerciseNo = challengeNo ?: "",
                                dist = todayChallenge.mission2Value.toDouble(),
                                distanceToDest = distanceToDest,
                                timer = todayChallenge.mission1Value.toString(),
                                totalTime = exerciseMetrics.value.elapsedTime,
                                fitElapsedTime = exerciseMetrics.value.elapsedTime
                            )
                        }
                    }

                result?.let { missionResult ->
                    val resultTitle = if (missionResult.mission == 1) todayChallenge.mission1Description ?: ""
                        else todayChallenge.mission2Description ?: ""

                    val isSuccess = missionResult.status == 200

                    // 미션 성공 시 결과 화면 표시
                    if (isSuccess) {
                        // Set before building the result so later key changes skip the request.
                        gpsStatusChecked = true
                        gpsMissionResult = GpsMissionResultData(
                            exerciseNo = challengeNo,
                            isSuccess = true,
                            title = resultTitle,
                            description = "미션에 성공하셨어요. 너무 멋져요!",
                            elapsedTime = formatElapsedTime(exerciseMetrics.value.elapsedTime),
                            secondStatLabel = "달성 기록",
                            secondStatValue = "미션 달성"
                        )
                        // This path does not cancel gpsTimerJob.
                        viewModel.stopGpsMission(
                            exerciseNo = challengeNo ?: "",
                            onSuccess = {
                                viewModel.getCurExerciseGps()
                            }
                        )
                    }
                }
            }
        }

        // This distance figure goes to GpsMissionScreen. It is null when there is no today result,
        // no fix, or an order other than 1 or 2.
        val currentResult = gpsTodayResult.value
        val distanceToDestination = if (currentResult != null) {
            val currentLat = exerciseMetrics.value.latitude
            val currentLon = exerciseMetrics.value.longitude

            // Here a fix counts as missing only when both coordinates are 0.0, unlike the
            // latitude-only check used for currentLocation.
            if (currentLat != 0.0 || currentLon != 0.0) {
                val results = FloatArray(1)
                // Writes the distance in meters from the current position to the home point into
                // results[0].
                Location.distanceBetween(
                    currentLat,
                    currentLon,
                    currentResult.homeLatitude,
                    currentResult.homeLongitude,
                    results
                )
                val distanceM = results[0]

                // Order 1 with mission2Value 500: a distance of 320 m shows 180 and 600 m shows 0.
                // Order 2: 40 m shows 15 and 10 m shows 0.
                when (gpsMissionOrder.value) {
                    1 -> { // 첫 번째 미션: 목표 거리까지 남은 거리
                        val targetDistance = currentResult.mission2Value
                        (targetDistance - distanceM).coerceAtLeast(0.0F)
                    }

                    2 -> { // 두 번째 미션: 목표 반경(25m)까지 남은 거리
                        val targetRadius = 25
                        (distanceM - targetRadius).coerceAtLeast(0.0F)
                    }

                    else -> null
                }
            } else null
        } else null

        // The local copy lets the delegated state be smart-cast to non-null.
        val missionResult = gpsMissionResult
        if (missionResult != null) {
            // Both mission descriptions are shown whichever one succeeded. The trailing lambda
            // closes with the stored success flag and exercise number.
            GpsMissionResultScreen(
                missionResult.title,
                missionResult.description,
                gpsTodayResult.value?.mission1Description ?: "",
                gpsTodayResult.value?.mission2Description ?: "",
                missionResult.elapsedTime,
                missionResult.secondStatLabel,
                missionResult.secondStatValue
            ) {
                handleChallengeClose(onClose, navController, startRoute, isChallengeSuccess = missionResult.isSuccess, exerciseNo = missionResult.exerciseNo)
            }
        } else {
            val remainingTime = formatElapsedTime(exerciseMetrics.value.remainTime)
            val curOrder = gpsMissionOrder.value
            // The description follows the same order rule as the status request: order 1 takes
            // mission1Description, any other order takes mission2Description.
            val daysDescription = if (gpsMissionOrder.value == 1) (gpsTodayResult.value?.mission1Description ?: "") else (gpsTodayResult.value?.mission2Description ?: "")
            val currentLocation = if (exerciseMetrics.value.latitude == 0.0) null
                else LatLng(exerciseMetrics.value.latitude, exerciseMetrics.value.longitude)
            // The key is the State object, not its value. The lambda reads .value when invoked, so
            // it still sees the latest today result.
            val onStart: () -> Unit = remember(gpsTodayResult, viewModel, challengeNo, onClose, navController, startRoute) {
                {
                    startGpsMissionFromResult(viewModel, challengeNo, gpsTodayResult, onClose, navController, startRoute)
                }
            }
            // Remembered on the dialog lambda, so GpsMissionScreen gets the same callback until
            // that lambda's keys change.
            val onStop: () -> Unit = remember(showGpsPauseDialog) { { showGpsPauseDialog() } }

            GpsMissionScreen(
                remainingTime,
                curOrder,
                daysDescription,
                gpsTodayResult.value,
                currentLocation,
                distanceToDestination,
                onStart,
                onStop
            ) { }
        }
    }

    // 종료 확인 시 위치 추적을 멈추고 GPS 미션 중단 후 화면 종료
    private fun confirmStopAndClose(
        viewModel: ChallengeViewModel,
        challengeNo: String?,
        onClose: () -> Unit,
        navController: NavHostController,
        startRoute: String
    ) {
        // Tracking stops before the request is sent, so it stays stopped even if the stop call
        // never reports success.
        LocationForegroundServiceManager.getInstance().stopLocationTracking()
        // A null challengeNo is sent as an empty string, as in every other view-model call in this
        // class.
        val exerciseNo = challengeNo ?: ""
        try {
            // The screen closes only through onSuccess; otherwise it stays open.
            viewModel.stopGpsMission(
                exerciseNo = exerciseNo,
                onSuccess = { handleChallengeClose(onClose, navController, startRoute) }
            )
        } catch (e: Exception) {
            TODO("Not yet implemented")
        }
    }

    // 오늘의 GPS 미션 값으로 미션 시작, 완료 시 화면 종료
    private fun startGpsMissionFromResult(
        viewModel: ChallengeViewModel,
        challengeNo: String?,
        gpsTodayResult: State<GpsTodayResult?>,
        onClose: () -> Unit,
        navController: NavHostController,
        startRoute: String
    ) {
        // Does nothing while no today result is loaded.
        val result = gpsTodayResult.value ?: return
        // With mission1Value 30 and mission2Value 500, the call passes 1800.0 and 500.0. The
        // trailing lambda closes the screen when the view model invokes it.
        viewModel.startGpsMission1(
            challengeNo ?: "",
            result.mission1Value.toDouble() * 60,
            result.mission2Value.toDouble()
        ) {
            // Called without a success flag or exercise number, so handleChallengeClose uses its
            // defaults.
            handleChallengeClose(onClose, navController, startRoute)
        }
    }
}
