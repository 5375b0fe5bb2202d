package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.pelrerio.platform.ui.theme.DesignTokens

/**
 * 현재 [offsetY] 위치를 각 스냅 위치 사이의 중간점과 비교해 가장 가까운 스냅 상태(0: 펼침, 1: 접힘,
 * 2: 최소화)를 결정하고 tween 애니메이션으로 이동한다. 애니메이션 완료 후 노출 높이를 콜백으로 알린다.
 */
private suspend fun animatePanelToState(
    collapsedVisiblePx: Float,
    minimizedVisiblePx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    onVisibleHeightChanged: (Int) -> Unit,
    panelHeightPx: MutableState<Float>,
    panelState: MutableState<Int>,
) {
    // 접힘 / 최소화 상태에서의 오프셋
    val offsetCollapsed = (panelHeightPx.value - collapsedVisiblePx).coerceAtLeast(0f)
    val offsetMinimized = (panelHeightPx.value - minimizedVisiblePx).coerceAtLeast(0f)
    val currentOffset = offsetY.value
    // Thresholds are midpoints between the snap offsets. For example, with a panel of 600,
    // collapsed visible 200 and minimized visible 80, the offsets are 400 and 520. Below 200 the
    // panel expands, below 460 it collapses, and otherwise it minimizes.
    val target = when {
        // panelState is assigned before the animation starts, so it already holds the target even
        // if animateTo is interrupted.
        currentOffset < offsetCollapsed / 2f          -> { panelState.value = 0;  0f }
        currentOffset < (offsetCollapsed + offsetMinimized) / 2f -> { panelState.value = 1; offsetCollapsed }
        else                                          -> { panelState.value = 2; offsetMinimized }
    }
    offsetY.animateTo(target, tween(DesignTokens.durationSlow))
    // This runs only after animateTo completes. If the animation is cancelled, the callback is
    // skipped.
    onVisibleHeightChanged((panelHeightPx.value - target).coerceAtLeast(0f).toInt())
}
