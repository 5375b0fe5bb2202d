/*
 * Renders the GPS mission challenge by turning ChallengeViewModel state flows into either the
 * in-progress mission content or the result content. A countdown overlay is shown first when
 * ExerciseManager reports no active exercise. The composable passes the challenge number to the
 * ViewModel and retries any pending exercise start each time the screen resumes. It collects
 * mission events into haptics, dialogs or a call to onClose. The stop button and back press both
 * pause the mission and open a dialog whose buttons either confirm the stop or resume.
 */
package com.pelrerio.platform.ui.view.challenge

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.ui.components.Countdown
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.ui.components.SystemBarEffect
import com.pelrerio.platform.ui.view.challenge.gpsmission.GpsMissionContent
import com.pelrerio.platform.ui.view.challenge.gpsmission.GpsMissionResultContent
import com.pelrerio.platform.utils.HapticUtils
import com.pelrerio.platform.viewmodel.ChallengeViewModel

@Composable
fun GpsMissionScreen(
    challengeNo: String?,
    viewModel: ChallengeViewModel,
    onClose: (isSuccess: Boolean, exerciseNo: String?) -> Unit
) {
    val ctx = LocalContext.current

    // 진행 중인 운동이 없으면 카운트다운부터 표시
    val isCountDownShowing = remember { mutableStateOf(!ExerciseManager.getInstance().isActive()) }
    // Both arguments follow the countdown flag, so they are false while the countdown overlay is
    // up and turn true once it is hidden.
    SystemBarEffect(!isCountDownShowing.value, !isCountDownShowing.value)

    // Keyed on challengeNo, so it runs again when the id changes; a null id leaves the ViewModel's
    // current challenge as it was.
    LaunchedEffect(challengeNo) {
        challengeNo?.let { viewModel.setChallengeNo(it) }
    }

    val todayGps by viewModel.gpsTodayResult.collectAsState()
    val currentMissionOrder by viewModel.curMissionOrder.collectAsState()
    val remainTimeText by viewModel.remainTimeText.collectAsState()
    val currentLocation by viewModel.currentLocation.collectAsState()
    val remainingDistance by viewModel.remainingDistance.collectAsState()
    val resultData by viewModel.resultData.collectAsState()

    val missionDescription by viewModel.missionDescription.collectAsState()

    // 화면이 RESUMED 상태가 될 때마다 대기 중인 시작 요청 재시도
    val lifecycleOwnerGps = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it when
    // the lifecycle drops below that state, so the retry happens on every return to the
    // foreground.
    LaunchedEffect(lifecycleOwnerGps) {
        lifecycleOwnerGps.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ExerciseManager.getInstance().retryPendingStartIfNeeded()
        }
    }

    // 정지 버튼은 일시정지만 하고 확인 다이얼로그만 표시
    val onStopClick = {
        HapticUtils.startHapticFeedback(ctx)
        viewModel.pauseForStopConfirmation()
        globalDialogState.show(
            DialogData(
                title = "챌린지를 종료할까요?",
                message = "지금 종료하면 진행 기록이 모두 사라져요.",
                confirmText = "종료",
                dismissText = "계속 진행",
                onConfirm = { viewModel.confirmStop() },
                onDismiss = { viewModel.resumeAfterStopCancelled() },
                onCancel = { viewModel.resumeAfterStopCancelled() }
            )
        )
    }

    // 이벤트 수집
    LaunchedEffect(Unit) {
        // Inside LaunchedEffect(Unit), this collection lasts while the screen stays in composition
        // and is not restarted by recomposition.
        viewModel.missionEvent.collect { event ->
            when (event) {
                is ChallengeViewModel.MissionEvent.Haptic -> {
                    HapticUtils.startHapticFeedback(ctx)
                }
                is ChallengeViewModel.MissionEvent.Mission1CompleteCountdown -> {
                    // With remainSeconds = 5 the message reads "...누르지 않으면 5초 뒤 자동으로 시작돼요." with
                    // only "5초" drawn in orange.
                    val message = buildAnnotatedString {
                        append("버튼을 누르면 두 번째 미션이 시작돼요.\n누르지 않으면 ")
                        withStyle(
                            style = SpanStyle(color = Color(0xFFFF6600))
                        ) {
                            append("${event.remainSeconds}초")
                        }
                        append(" 뒤 자동으로 시작돼요.")
                    }

                    // There is no confirm button, so dismissing and cancelling both close the
                    // dialog and start the second mission at once.
                    globalDialogState.show(
                        DialogData(
                            title = "첫 번째 미션 성공!",
                            annotatedMessage = message,
                            dismissText = "바로 시작",
                            onDismiss = {
                                globalDialogState.dismiss()
                                viewModel.onMission2StartNow()
                            },
                            onCancel = {
                                globalDialogState.dismiss()
                                viewModel.onMission2StartNow()
                            }
                        )
                    )
                }
                is ChallengeViewModel.MissionEvent.StartMission2Now -> {
                    // When the ViewModel starts the second mission itself, the mission-one dialog
                    // is closed here.
                    globalDialogState.dismiss()
                }
                is ChallengeViewModel.MissionEvent.NetworkError -> {
                    // "종료" runs the event's onDismiss and "재시도" runs onRetry; no onCancel is given
                    // for this dialog.
                    globalDialogState.show(DialogData(
                        title = event.title,
                        message = event.description,
                        confirmText = "종료",
                        dismissText = "재시도",
                        onConfirm = { event.onDismiss() },
                        onDismiss = { event.onRetry() }
                    ))
                }
                is ChallengeViewModel.MissionEvent.Close -> {
                    // The success flag and exercise number are passed unchanged to the caller.
                    onClose(event.isSuccess, event.exerciseNo)
                }
            }
        }
    }

    // Back closes the result view; during the mission it asks for stop confirmation like the stop
    // button.
    BackHandler(resultData != null) { viewModel.onResultClose() }
    // The two back conditions never hold together, and neither handler is enabled while the
    // countdown is showing.
    BackHandler(resultData == null && !isCountDownShowing.value) { onStopClick() }

    if (resultData != null) {
        // resultData is a delegated property, so smart cast cannot narrow it; requireNotNull takes
        // one non-null reading for all the fields below.
        val rd = requireNotNull(resultData)
        // A missing today's-mission result makes both mission descriptions empty strings.
        GpsMissionResultContent(
            rd.title,
            rd.description,
            todayGps?.mission1Description ?: "",
            todayGps?.mission2Description ?: "",
            rd.elapsedTime,
            rd.secondStatLabel,
            rd.secondStatValue
        ) { viewModel.onResultClose() }
    } else {
        // onGpsButtonClick is an empty lambda here.
        GpsMissionContent(
            time = remainTimeText,
            missionOrder = currentMissionOrder,
            subtitle = missionDescription,
            todayMission = todayGps,
            mapCenter = currentLocation,
            onBackClick = onStopClick,
            onGpsButtonClick = { }
        )
    }

    // 카운트다운
    if (isCountDownShowing.value) {
        // Clearing the flag removes the overlay, flips the system bar arguments and enables the
        // stop-confirmation back handler. If onCountdownFinished calls its callback, the screen
        // closes as a failure with no exercise number.
        Countdown {
            isCountDownShowing.value = false
            viewModel.onCountdownFinished {
                onClose(false, null)
            }
        }
    }
}
