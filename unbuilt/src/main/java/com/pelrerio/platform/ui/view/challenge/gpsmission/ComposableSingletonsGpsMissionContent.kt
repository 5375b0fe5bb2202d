@file:Suppress("ktlint:standard:function-naming")

package com.pelrerio.platform.ui.view.challenge.gpsmission

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.pelrerio.platform.R

/**
 * The stop icon lambda is kept in a single shared instance, so callers passing it as content get
 * the same object across recompositions.
 */
internal object ComposableSingletonsGpsMissionContentKt {
    val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_stop),
            contentDescription = "종료",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }
}
