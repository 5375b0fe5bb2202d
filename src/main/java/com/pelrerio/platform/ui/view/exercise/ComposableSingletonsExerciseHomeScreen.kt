/*
 * Holds one reusable composable lambda that draws the white START label in the pretendard font,
 * typed to fill a button's RowScope content slot.
 */
package com.pelrerio.platform.ui.view.exercise

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.ui.theme.pretendard

/**
 * Because this is an object, the lambda is created once and every caller shares it.
 */
internal object ComposableSingletonsExerciseHomeScreen {

    // Label shown inside the start button
    internal val startButtonLabel: @Composable RowScope.() -> Unit = {

        Text("START",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pretendard
        )

    }
}
