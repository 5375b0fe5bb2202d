package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 포인터 이벤트를 계속 기다리기만 하고 아무 처리도 하지 않는다.
 */
private suspend fun AwaitPointerEventScope.awaitPointerLoop() {
    // This loop never returns on its own. It ends only when the enclosing pointer input coroutine
    // is cancelled.
    while (true) {
        awaitPointerEvent()
    }
}
