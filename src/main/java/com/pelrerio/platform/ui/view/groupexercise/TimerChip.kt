/*
 * Shows a white, pill-shaped chip with a pulsing red dot followed by the elapsed time in bold
 * text. The caller owns the time value and passes in a new elapsedTime to update the text, while
 * the dot's pulse runs by itself from an infinite transition.
 */
package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.ui.theme.DesignTokens
import com.pelrerio.platform.ui.theme.pretendard
import com.pelrerio.platform.utils.formatElapsedTime

/** Blinking Playing Timer Widget: Red dot + Elapsed Time */
@Composable
fun TimerChip(elapsedTime: Long, modifier: Modifier = Modifier) {
    // The transition runs for as long as the chip stays in composition and starts over if the chip
    // leaves and comes back.
    val infiniteTransition = rememberInfiniteTransition(label = "blink")
    // Alpha moves from 1 to 0.3 over 1500 ms and then back again, so one full pulse takes 3000 ms
    // and the dot never disappears completely.
    val dotAlpha by
        infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 0.3f,
            animationSpec = infiniteRepeatable(animation = tween(1500), repeatMode = RepeatMode.Reverse),
            label = "dotAlpha"
        )

    // Shadow and background come before padding, so the white circle fill covers the padded area
    // as well.
    Row(
        modifier =
            modifier
                .shadow(DesignTokens.shadowLg, CircleShape)
                .background(Color.White, CircleShape)
                .border(1.dp, Color.Black.copy(alpha = 0.06f), CircleShape)
                .padding(horizontal = DesignTokens.spacingLg, vertical = DesignTokens.spacingSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alpha is applied before background, so the dot's red fill fades with the animated value.
        Box(
            modifier =
                Modifier.size(8.dp).alpha(dotAlpha).background(DesignTokens.colorError, CircleShape)
        )
        // elapsedTime goes straight to formatElapsedTime, which sets the text's unit and layout.
        Text(
            text = formatElapsedTime(elapsedTime),
            modifier = Modifier.padding(start = DesignTokens.spacingSm),
            color = DesignTokens.textPrimary,
            fontSize = DesignTokens.fontSizeXl,
            fontWeight = FontWeight.Bold,
            fontFamily = pretendard
        )
    }
}
