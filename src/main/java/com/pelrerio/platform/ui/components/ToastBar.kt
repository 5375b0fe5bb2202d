package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.ui.theme.pretendard
import kotlinx.coroutines.delay

enum class ToastBarPosition {
    Top,
    Bottom;

    fun toAlignment(): Alignment = if (this == Top) Alignment.TopCenter else Alignment.BottomCenter
}

data class ToastData(
    val message: String,
    val position: ToastBarPosition = ToastBarPosition.Top,
    val durationMillis: Long = 3000L
)

class ToastState {
    var currentData by mutableStateOf<ToastData?>(null)
        private set

    fun show(data: ToastData) {
        currentData = data
    }

    fun dismiss() {
        currentData = null
    }
}

val globalToastState = ToastState()

/**
 * Shows the current toast of [globalToastState] and hides it after its duration.
 */
@Composable
fun ToastBar(modifier: Modifier = Modifier) {
    val data = globalToastState.currentData ?: return
    LaunchedEffect(data) {
        delay(data.durationMillis)
        if (globalToastState.currentData == data) globalToastState.dismiss()
    }
    Text(
        text = data.message,
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xE6212121), RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontFamily = pretendard,
        textAlign = TextAlign.Center
    )
}
