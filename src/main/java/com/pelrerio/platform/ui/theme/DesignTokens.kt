package com.pelrerio.platform.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared colours, spacing, radii, type sizes, shadows and durations of the native screens.
 */
object DesignTokens {
    val colorPrimary = Color(0xFFEA5514)
    val colorError = Color(0xFFE53935)
    val colorInfo = Color(0xFF1E88E5)

    val textPrimary = Color(0xFF212121)
    val textSecondary = Color(0xFF646464)
    val textTertiary = Color(0xFF909090)

    val bgSecondary = Color(0xFFF7F7F7)
    val bgTertiary = Color(0xFFF1F1F1)
    val bgElevated = Color(0xFFFFFFFF)
    val borderDefault = Color(0xFFE0E0E0)

    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp
    val spacingXl = 24.dp

    val radiusMd = 8.dp
    val radiusLg = 12.dp
    val radiusXl = 20.dp

    val fontSizeXs = 12.sp
    val fontSizeSm = 14.sp
    val fontSizeBase = 16.sp
    val fontSizeLg = 18.sp
    val fontSizeXl = 22.sp

    val shadowLg = 8.dp
    val shadowXl = 16.dp

    const val durationSlow = 400
}
