/*
 * Keeps the current dialog's data and its visibility in Compose state: show sets both, dismiss
 * clears both, and composables reading them recompose on change.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DialogState {
    var currentData by mutableStateOf<DialogData?>(null)
        internal set

    var isVisible by mutableStateOf(false)
        internal set

    /**
     * 다이얼로그 노출 전용 메서드
     */
    fun show(data: DialogData) {
        currentData = data
        isVisible = true
    }

    fun dismiss() {
        isVisible = false
        currentData = null
    }
}
