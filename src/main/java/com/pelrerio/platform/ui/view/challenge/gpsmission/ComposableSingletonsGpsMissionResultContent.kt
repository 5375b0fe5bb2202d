/*
 * Keeps one shared composable lambda that draws a close icon, created once with the object so
 * every caller gets the same instance.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.pelrerio.platform.ui.view.challenge.gpsmission

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsGpsMissionResultContentKt {
    /**
     * Fixed at 24dp and tinted white whatever the theme; the content description gives screen
     * readers a label.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "닫기",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
}
