/*
 * Draws a top bar with an optional navigation slot at the start, a title, and caller-supplied
 * actions at the end. All three are children of one Box and are placed only by alignment, so each
 * is positioned without regard to the others. The navigation slot appears when a click handler or
 * a custom icon is given. Without a custom icon it shows a drawable back arrow.
 * HeaderTitleAlignment sets both where the title box sits and how its text is aligned.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrerio.platform.R
import com.pelrerio.platform.ui.theme.pretendard

@Composable
fun HeaderBar(
    title: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0xFFF1F1F1),
    contentColor: Color = Color(0xFF212121),
    onBackClick: (() -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    titleAlignment: HeaderTitleAlignment = HeaderTitleAlignment.Center,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The background comes before the status-bar inset padding, so the color also fills the area
    // behind the status bar. The 56dp height then applies inside that padding, so a 24dp inset
    // gives 80dp in total.
    Box(
        modifier = modifier
            .background(backgroundColor)
            .windowInsetsPadding(WindowInsets.statusBars)
            .fillMaxWidth()
            .height(56.dp),
    ) {
        // A custom icon without onBackClick still shows, but the slot is then not clickable
        // because enabled is false.
        if (onBackClick != null || navigationIcon != null) {
            val interactionSource = remember { MutableInteractionSource() }
            // Keyed on onBackClick, so the wrapper lambda is rebuilt only when a different handler
            // is passed, not on every recomposition.
            val handleBackClick: () -> Unit = remember(onBackClick) {
                { onBackClick?.invoke() }
            }

            // The 48dp touch target has indication set to null, so taps show no ripple or other
            // visual feedback.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = onBackClick != null,
                        onClick = handleBackClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (navigationIcon != null) {
                    navigationIcon()
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = "Back",
                        tint = Color.Unspecified,
                    )
                }
            }
        }

        // Font padding is turned off so the 24sp line height alone sets the text height. Long
        // titles wrap and are clipped rather than ellipsized.
        Text(
            text = title,
            modifier = when (titleAlignment) {
                HeaderTitleAlignment.Center -> Modifier.align(Alignment.Center)
                HeaderTitleAlignment.Start -> Modifier.align(Alignment.CenterStart)
            },
            color = contentColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pretendard,
            textAlign = if (titleAlignment == HeaderTitleAlignment.Center) TextAlign.Center else TextAlign.Start,
            lineHeight = 24.sp,
            overflow = TextOverflow.Clip,
            softWrap = true,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )

        // The row takes the full bar height so its children center vertically, with 16dp between
        // each one.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = actions,
        )
    }
}
