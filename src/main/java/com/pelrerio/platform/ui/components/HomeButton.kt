/*
 * Draws a fixed-size, circular, white floating action button that shows the home drawable and
 * passes taps to the caller's onClick.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.R

@Composable
fun HomeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 56dp size is chained after the caller's modifier, and the 10dp default elevation gives
    // the button its shadow at rest.
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.size(56.dp),
        shape = CircleShape,
        containerColor = Color.White,
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 10.dp)
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it with the content
        // color.
        Icon(
            painter = painterResource(id = R.drawable.ic_home),
            contentDescription = "Home",
            modifier = Modifier.size(28.dp),
            tint = Color.Unspecified
        )
    }
}
