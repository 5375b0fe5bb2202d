package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

/**
 * 드래그 중의 1:1 추적을 위해 즉시 snapTo 로 반영하되, 오프셋을 [0, 최소화 위치] 로 클램프한다.
 */
private suspend fun snapDragOffset(
    minimizedVisiblePx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    panelHeightPx: MutableState<Float>,
) {
    // Recomputed on every drag event so that a changed panel height takes effect immediately.
    val offsetMinimized = (panelHeightPx.value - minimizedVisiblePx).coerceAtLeast(0f)
    // The offset can't go above fully expanded (0) or below minimized. For example, 500 plus a
    // drag of 50 with a limit of 520 gives 520.
    val next = (offsetY.value + dragAmount).coerceIn(0f, offsetMinimized)
    offsetY.snapTo(next)
}
