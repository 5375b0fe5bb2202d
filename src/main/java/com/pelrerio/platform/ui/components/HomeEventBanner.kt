/*
 * Renders a tappable white card with a rounded, shadowed outline, a two-tone headline, a subtitle
 * and a trailing link icon. A tap runs the caller's onClick first. It then starts a coroutine on
 * the IO dispatcher that emits an "onNativeNavigation" command onto
 * PelreRioApp.webViewCommandFlow. No state is held; all content comes from the parameters.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.R
import com.pelrerio.platform.ui.theme.pretendard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun HomeEventBanner(
    title: String,
    highlightText: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Shadow and background come before clickable, so the ripple spans the painted card. Padding
    // comes last, so the 16 dp inset lies inside the card.
    Row(
        modifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(8.dp)
            )
            .background(Color.White, shape = RoundedCornerShape(8.dp))
            .clickable {
                onClick()
                // Ask the web view to navigate to the challenge screen
                CoroutineScope(Dispatchers.IO).launch {
                    val command = PelreRioApp.WebViewCommand(
                        "onNativeNavigation",
                        "'challenge'"
                    )
                    PelreRioApp.webViewCommandFlow.emit(command)
                }
            }
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f gives the column all the width that the 30 dp icon leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Puts the title in grey, then a plain space, then highlightText in orange, all
            // wrapped as one text.
            val annotatedString = buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFF909090) // #909090
                    )
                ) {
                    append(title)
                }
                append(" ")
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFFEA5514) // #ea5514
                    )
                ) {
                    append(highlightText)
                }
            }
            // With the 40 dp end padding, the text stops at least 70 dp (40 plus the 30 dp icon)
            // short of the card's inner right edge.
            Text(
                text = annotatedString,
                modifier = Modifier.padding(end = 40.dp),
                fontSize = 14.sp,
                fontFamily = pretendard,
                lineHeight = 19.6.sp
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(end = 40.dp),
                color = Color(0xFF212121), // #212121
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pretendard
            )
        }

        // Unspecified tint keeps the drawable's own colors; there is no description because the
        // whole card is the click target.
        Icon(
            painter = painterResource(R.drawable.ic_go_link),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = Color.Unspecified
        )
    }
}
