/*
 * Runs the live group-exercise screen: it subscribes to the view model's and managers' state flows
 * and draws a map with the user's path, other participants and communication markers, topped by
 * the timer, a spoken-message toast, the ranking panel and a full-ranking overlay. isCountingDown
 * gates the whole session UI. While it is true, only the map and the countdown are shown and back
 * presses do nothing. When the countdown finishes, the overlays appear and onCountdownFinished
 * runs. Leaving goes through showExitConfirmationModal, which picks its wording from
 * ExerciseDataManager's checks and hands the choice back to the onStop and onPauseToggle
 * callbacks.
 */
package com.pelrerio.platform.ui.view.groupexercise

import android.view.Gravity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.naver.maps.map.NaverMap
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.ExerciseManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.model.groupexercise.CommunicationCategory
import com.pelrerio.platform.model.groupexercise.MessageType
import com.pelrerio.platform.ui.components.Countdown
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.SystemBarEffect
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.ui.map.NaverMap
import com.pelrerio.platform.ui.theme.DesignTokens
import com.pelrerio.platform.viewmodel.GroupExerciseViewModel

import kotlinx.coroutines.delay

/**
 * onExit runs only when the view model emits the "end" command. onStop runs when the exit dialog
 * is confirmed. onPauseToggle runs when that dialog is cancelled or dismissed, and only if the
 * exercise was not running when the dialog opened.
 */
@Composable
fun GroupExerciseScreen(
    viewModel: GroupExerciseViewModel,
    onCountdownFinished: () -> Unit = {},
    onPauseToggle: () -> Unit = {},
    onStop: () -> Unit = {},
    onExit: () -> Unit = {}
) {
    // Screen variables
    var isCountingDown by remember { mutableStateOf(!viewModel.isRunning.value) }

    // Both flags follow !isCountingDown, so they change together, once, when the countdown ends.
    SystemBarEffect(!isCountingDown, !isCountingDown)

    val context = LocalContext.current
    // ctx is the same Context object, read later inside the logo-margin effect.
    val ctx = context
    
    // 프로필 이미지 URL (Manager 구독)
    val profileImageUrl by MemberManager.userProfileUrl.collectAsState()
    // Stays null until onMapReady passes the map instance in; the logo effect below does nothing
    // until then.
    var naverMap by remember { mutableStateOf<NaverMap?>(null) }

    // 사용자가 지도를 이동하면 자동 중심 이동을 멈추고 3초 후 다시 켬
    var isAutoCenter by remember { mutableStateOf(true) }
    // 0 means the user has not panned yet; every new value restarts the effect below.
    var lastPanTimestamp by remember { mutableLongStateOf(0L) }

    // Keyed on the timestamp, so each pan cancels the pending delay and starts a new one.
    // Auto-centering therefore returns 3 seconds after the last pan, not the first.
    LaunchedEffect(lastPanTimestamp) {
        // Skips the first composition, so no timer starts before any pan.
        if (lastPanTimestamp == 0L) return@LaunchedEffect
        delay(3000)
        isAutoCenter = true
    }

    // 다른 참가자 위치 (본인 제외)
    val memberNo = MemberManager.memberNo
    val participantLocations by viewModel.participantLocations.collectAsState()
    // Drops the user's own entry so the map does not draw a second marker for them; it is already
    // shown through currentLocation.
    val otherParticipants = participantLocations.values.filter { it.memberNo != memberNo }

    val elapsedSeconds by viewModel.elapsedSeconds.collectAsState()

    // 현재 사용자의 최신 위치
    val currentLocation by viewModel.currentLocation.collectAsState()

    val pathCoords by viewModel.pathCoords.collectAsState()
    val pathColors by viewModel.pathColors.collectAsState()
    val isRunning by viewModel.isRunning.collectAsState()
    val rankings by viewModel.rankings.collectAsState()
    val members by viewModel.members.collectAsState()
    val communicationMarkers by viewModel.communicationMarkers.collectAsState()

    val distance by viewModel.distance.collectAsState()
    val pace by viewModel.pace.collectAsState()
    val calories by viewModel.calories.collectAsState()
    
    // 선택된 상태 메시지 및 전체 랭킹 오버레이 표시 여부
    var activeMessageType by remember { mutableStateOf<MessageType?>(null) }
    var showFullRanking by remember { mutableStateOf(false) }

    // TTS Toast 상태
    var ttsToastData by remember { mutableStateOf<TTSToastData?>(null) }
    var showTtsToast by remember { mutableStateOf(false) }

    // SafeArea
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Set from RankingPanel's reported visible height and passed to the map as bottomInset; during
    // the countdown the panel is absent, so the map gets 0 instead.
    var mapBottomInset by remember { mutableStateOf(0) }

    // 화면이 RESUMED 상태가 될 때마다 대기 중인 시작 요청 재시도
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the screen reaches RESUMED and cancels it when
    // the screen drops below that state, so the retry happens again after every return to the
    // foreground.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ExerciseManager.getInstance().retryPendingStartIfNeeded()
        }
    }

    // 리더 여부
    val leaderUser = viewModel.isLeaderUser()

    // 'end' 이벤트 수신 시 화면 종료
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is in composition; any command other than "end" is
        // ignored.
        viewModel.receivedEventCommand.collect { cmd ->
            if (cmd == "end") {
                onExit()
            }
        }
    }

    // TTS 수신 Toast — 이미 표시 중이면 새 이벤트는 무시
    LaunchedEffect(Unit) {
        // While a toast is showing, new events are dropped, not queued; TTSToast's onDismiss
        // clears showTtsToast so the next event can show.
        viewModel.ttsToastEvent.collect { event ->
            if (!showTtsToast) {
                ttsToastData = TTSToastData(
                    nickname = event.nickname,
                    profileImageUrl = event.profileImageUrl,
                    icon = event.icon,
                    message = event.message
                )
                showTtsToast = true
            }
        }
    }

    // 2. BackHandler (카운트다운 중에는 비활성화)
    BackHandler {
        // The handler is always enabled, so during the countdown a back press is consumed and does
        // nothing instead of leaving the screen.
        if (!isCountingDown) {
            showExitConfirmationModal(isRunning, onStop, onPauseToggle)
        }
    }

    LaunchedEffect(naverMap, statusBarHeight) {
        val map = naverMap ?: return@LaunchedEffect
        // statusBarHeight is in dp, so its value times density gives pixels. Example: 24 dp at
        // density 3 gives 72 + 48 = 120 px top margin and 48 px right margin.
        val density = ctx.resources.displayMetrics.density
        val topMargin = (statusBarHeight.value * density).toInt() + (16 * density).toInt()
        val rightMargin = (16 * density).toInt()

        // Moves the map logo to the top end, below the status bar, clear of the bottom ranking
        // panel.
        map.uiSettings.logoGravity = Gravity.TOP or Gravity.END
        map.uiSettings.setLogoMargin(0, topMargin, rightMargin, 0)
    }

    val myRanking = rankings.find { it.isMe }
    // If no entry is marked isMe, the user is placed one past the list. For example, with 4
    // rankings, myRank is 5.
    val myRank = myRanking?.rank ?: (rankings.size + 1)
    // Pair of (rank ahead, distance gap). It is non-null only when the user is not first, an entry
    // with rank exactly myRank - 1 exists, and that entry's totalDistance is greater than the
    // user's live distance. Example: myRank 3, rank 2 at 1500, distance 1200 gives Pair(2, 300). A
    // tie or a lead gives null.
    val gapToAhead = if (myRank > 1) {
        val aheadRank = rankings.find { it.rank == myRank - 1 }
        if (aheadRank != null) {
            (aheadRank.totalDistance - distance).takeIf { it > 0 }?.let { Pair(myRank - 1, it) }
        } else null
    } else null

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFEAEAEA))
    ) {
        // 랭킹 오버레이 표시 시 배경 블러
        Box(
            modifier = (if (showFullRanking) Modifier.blur(4.dp) else Modifier)
                .fillMaxSize()
        ) {
            // 네이버 지도
            NaverMap(
                modifier = Modifier.fillMaxSize(),
                profileImageUrl = profileImageUrl,
                currentLocation = currentLocation,
                pathCoords = pathCoords,
                pathColors = pathColors,
                participantLocations = otherParticipants,
                markers = communicationMarkers,
                onMapUpdate = {
                    isAutoCenter = false
                    lastPanTimestamp = System.currentTimeMillis()
                },
                onMapItemTap = { marker, lat, lon ->
                    val msgType = MessageType.fromValue(marker.markerType)
                    if (msgType != null) {
                        // Tapping a marker sends its type again, with the tapped position and the
                        // marker's id. Marker types that MessageType.fromValue does not recognise
                        // are ignored.
                        viewModel.sendCommunication(msgType.category, msgType, lat, lon, marker.markerId)
                    }
                },
                onMapItemLongPress = { markerId ->
                    viewModel.deleteMarker(markerId)
                },
                canLongPress = leaderUser,
                memberNo = memberNo,
                selectedStatus = activeMessageType,
                isAutoCenter = isAutoCenter,
                onAutoCenterChange = { enabled ->
                    isAutoCenter = enabled
                    if (!enabled) lastPanTimestamp = System.currentTimeMillis()
                },
                onMapReady = { naverMap = it },
                bottomInset = if (!isCountingDown) mapBottomInset else 0
            )

            // The timer and toast appear only after the countdown.
            if (!isCountingDown) {
                // 진행 시간 칩
                TimerChip(
                    elapsedTime = elapsedSeconds,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = statusBarHeight + DesignTokens.spacingLg)
                        .zIndex(30f)
                )

                // TTS 피드백 Toast — 타이머 칩 아래 상단 표시
                TTSToast(
                    data = ttsToastData,
                    visible = showTtsToast,
                    onDismiss = { showTtsToast = false },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = statusBarHeight + DesignTokens.spacingLg + 48.dp)
                        .zIndex(50f)
                )
            }

            if (!isCountingDown) {
                // 하단 오버레이 Container
                RankingPanel(
                    rankings = rankings,
                    participantCount = members.size,
                    myRank = myRank,
                    distance = distance,
                    pace = pace,
                    calories = calories,
                    profileImageUrl = profileImageUrl,
                    gapDistance = gapToAhead?.second,
                    rankGap = gapToAhead?.first,
                    onStopClick = {
                        showExitConfirmationModal(isRunning, onStop, onPauseToggle)
                    },
                    onSendCommunication = { category, messageType ->
                        // TTS Toast 표시 중에는 TEAM/PACE 전송 생략
                        val cooldownActive = showTtsToast &&
                            (category == CommunicationCategory.TEAM || category == CommunicationCategory.PACE)
                        if (cooldownActive) {
                            // no-op
                        } else if (category == CommunicationCategory.STATUS) {
                            // STATUS messages toggle. Choosing the selected type again clears it
                            // and sends null. Choosing another type replaces it. activeMessageType
                            // also drives the map's selectedStatus and the panel's selectedType.
                            if (activeMessageType == messageType) {
                                activeMessageType = null
                                viewModel.sendCommunication(category, null)
                            } else {
                                activeMessageType = messageType
                                viewModel.sendCommunication(category, messageType)
                            }
                        } else {
                            // All remaining categories send directly, with no local selection
                            // state.
                            viewModel.sendCommunication(category, messageType)
                        }
                    },
                    onViewAllRanking = {
                        showFullRanking = true
                    },
                    onVisibleHeightChanged = { height ->
                        mapBottomInset = height
                    },
                    selectedType = activeMessageType,
                    includePace = leaderUser,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .zIndex(35f)
                )
            }

            // Fills the navigation-bar strip with the panel colour; its height is the navigation
            // bar's bottom inset.
            if (!isCountingDown) {
                // Android 네비바 영역을 패널 bgElevated 색으로 채움
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(navigationBarHeight)
                        .background(DesignTokens.bgElevated)
                        .zIndex(36f)
                )
            }
        }

        // 전체 랭킹 오버레이 — 백그라운드 블러와 독립 유지
        FullRankingOverlay(
            visible = showFullRanking,
            rankings = rankings,
            onDismiss = { showFullRanking = false },
            modifier = Modifier.zIndex(100f)
        )

        // 3. Countdown Overlay
        if (isCountingDown) {
            // Nothing in this screen sets isCountingDown back to true, so the countdown runs at
            // most once per composition of the screen.
            Countdown(
                onFinished = {
                    isCountingDown = false
                    onCountdownFinished()
                }
            )
        }
    }
}

/**
 * This is a plain function, not a composable, so it can be called from click and back-press
 * lambdas. It reads ExerciseDataManager each time it is called. isRunning is captured when the
 * dialog opens, not when the user answers.
 */
internal fun showExitConfirmationModal(isRunning: Boolean, onStop: () -> Unit, onCancel: () -> Unit) {
    val isSaveable = ExerciseDataManager.isSaveableExercise()
    val isValid = ExerciseDataManager.isValidExercise()

    // The order of checks matters: the not-saveable warning takes priority, and the not-valid
    // warning applies only to exercises that can be saved. Only an exercise that passes both
    // checks gets the completion wording.
    val (title, message) = when {
        !isSaveable -> {
            "운동을 종료할까요?" to
                "${ExerciseDataManager.minSaveDurationSeconds}초 & ${ExerciseDataManager.minSaveDistanceMeters.toInt()}m 미만이면\n기록으로 저장되지 않아요."
        }
        !isValid -> {
            "운동을 종료할까요?" to
                "유효 운동(${ExerciseDataManager.getValidTimeText()} & ${ExerciseDataManager.getValidDistanceText()})이 아니면\nAI 리포트를 받을 수 없어요."
        }
        else -> {
            "운동을 완료할까요?" to
                "오늘 운동을 완료할까요?\n종료 후 AI 상세 분석 리포트가 함께 저장됩니다."
        }
    }

    // The confirm button always calls onStop. Cancelling or dismissing calls onCancel only when
    // the exercise was stopped at open time. On this screen that is onPauseToggle, which resumes a
    // paused run.
    globalDialogState.show(
        DialogData(
            title = title,
            message = message,
            confirmText = "종료",
            cancelText = "계속 진행",
            onConfirm = { onStop() },
            onCancel = { if (!isRunning) onCancel() },
            onDismiss = { if (!isRunning) onCancel() }
        )
    )
}
