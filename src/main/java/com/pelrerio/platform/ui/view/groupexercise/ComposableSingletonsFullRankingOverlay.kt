/*
 * Keeps one top-level composable lambda that draws a close icon; it is created once and can be
 * reused as an icon slot wherever it is passed.
 */
package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.ui.icons.LucideIcons
import com.pelrerio.platform.ui.theme.DesignTokens

/**
 * The content description gives screen readers a label, because the icon shows no visible text.
 */
internal val closeIcon: @Composable () -> Unit = { 
    Icon(
        painter = painterResource(LucideIcons.X),
        contentDescription = "닫기",
        tint = DesignTokens.textSecondary,
        modifier = Modifier.size(18.dp)
    )
}
