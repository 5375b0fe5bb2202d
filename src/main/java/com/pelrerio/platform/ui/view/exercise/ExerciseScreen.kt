package com.pelrerio.platform.ui.view.exercise

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.ExerciseDataManager
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.ui.components.Countdown
import com.pelrerio.platform.ui.components.SystemBarEffect
import com.pelrerio.platform.ui.map.NaverMap
import com.pelrerio.platform.ui.theme.pretendard
import com.pelrerio.platform.ui.view.groupexercise.showExitConfirmationModal
import com.pelrerio.platform.utils.formatAltitude
import com.pelrerio.platform.utils.formatCalories
import com.pelrerio.platform.utils.formatDistance
import com.pelrerio.platform.utils.formatElapsedTime
import com.pelrerio.platform.utils.formatPace

/**
 * 운동 진행 화면 (exercise-workingOut)
 * 카운트다운 후 onStart로 운동을 시작하고, 지도 위에 경과 시간과 지표, 일시정지/재개·종료 버튼을 보여 준다.
 */
@Composable
fun ExerciseScreen(
    elapsedSeconds: Long,
    distance: Double,
    pace: Double,
    altitude: Double,
    calories: Int,
    isRunning: Boolean,
    currentLocation: LatLng?,
    pathCoords: List<LatLng>,
    pathColors: List<Color>,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
    onExitWithoutSaving: () -> Unit,
) {
    var isCountingDown by remember { mutableStateOf(!isRunning) }
    var isAutoCenter by remember { mutableStateOf(true) }
    val profileImageUrl by MemberManager.userProfileUrl.collectAsState()
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    SystemBarEffect(!isCountingDown, !isCountingDown)

    // 권한 설정 화면에서 돌아올 때마다 대기 중인 시작 요청을 다시 시도
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            retryPendingStart()
        }
    }

    // 저장 기준 미만이면 저장 없이 종료
    val confirmStop = { if (ExerciseDataManager.isSaveableExercise()) onStop() else onExitWithoutSaving() }
    BackHandler {
        if (!isCountingDown) showExitConfirmationModal(isRunning, onStop = confirmStop, onCancel = onPause) else onBack()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFEAEAEA))) {
        NaverMap(
            modifier = Modifier.fillMaxSize(),
            profileImageUrl = profileImageUrl,
            currentLocation = currentLocation,
            pathCoords = pathCoords,
            pathColors = pathColors,
            isAutoCenter = isAutoCenter,
            onAutoCenterChange = { isAutoCenter = it },
        )

        if (!isCountingDown) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color(0xFFF1F1F1))
                    .padding(top = statusBarHeight + 24.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(formatElapsedTime(elapsedSeconds), fontSize = 46.sp, fontWeight = FontWeight.Medium, fontFamily = pretendard)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Metric("거리", formatDistance(distance))
                    Metric("페이스", formatPace(pace))
                    Metric("고도", formatAltitude(altitude))
                    Metric("칼로리", formatCalories(calories))
                }
            }

            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = navigationBarHeight + 24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                IconButton(
                    onClick = onPause,
                    modifier = Modifier.size(72.dp).background(Color(0xFF212121), CircleShape),
                    content = if (isRunning) ComposableSingletonsExerciseScreen.pauseIcon else ComposableSingletonsExerciseScreen.playIcon
                )
                IconButton(
                    onClick = { showExitConfirmationModal(isRunning, onStop = confirmStop, onCancel = onPause) },
                    modifier = Modifier.size(72.dp).background(Color(0xFFEA5514), CircleShape),
                    content = ComposableSingletonsExerciseScreen.stopIcon
                )
            }
        } else {
            Countdown(onFinished = {
                isCountingDown = false
                onStart()
            })
        }
    }
}

@Composable
private fun Metric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = pretendard)
        Text(label, fontSize = 12.sp, color = Color(0xFF909090), fontFamily = pretendard)
    }
}
