/*
 * Draws a round white floating action button with the GPS icon and passes taps straight to the
 * caller's onClick.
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
fun GpsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
){
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.size(56.dp),
        shape = CircleShape,
        containerColor = Color.White,
        elevation = FloatingActionButtonDefaults.elevation(
            defaultElevation = 10.dp
        )
    ){
        Icon(
            painterResource(id = R.drawable.ic_gps),
            contentDescription = null
        )
    }
}
