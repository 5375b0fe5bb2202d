package com.pelrerio.platform.manager

import androidx.compose.ui.graphics.Color
import com.pelrerio.platform.ui.components.DialogState
import com.pelrerio.platform.ui.components.globalDialogState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UI state shared by screens outside one composition: the global dialog and the colour the
 * system navigation bar should take.
 */
object UIStateManager {
    val dialogState: DialogState get() = globalDialogState

    private val _navigationBarColor = MutableStateFlow(Color.Transparent)
    val navigationBarColor: StateFlow<Color> = _navigationBarColor

    fun setNavigationBarColor(color: Color) {
        _navigationBarColor.value = color
    }
}
