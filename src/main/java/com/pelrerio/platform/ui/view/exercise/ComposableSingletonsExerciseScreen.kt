/*
 * Supplies three reusable composable lambdas that draw the pause, stop and play drawables as 32 dp
 * white icons. Each is typed as a no-argument composable, so it can be passed directly into any
 * slot that expects icon content.
 */
package com.pelrerio.platform.ui.view.exercise

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelrerio.platform.R

internal object ComposableSingletonsExerciseScreen {

    /**
     * The content description is what screen readers announce, so editing the Korean text changes
     * the spoken label.
     */
    internal val pauseIcon: @Composable () -> Unit = {

        Icon(
            painter = painterResource(R.drawable.ic_pause),
            contentDescription = "일시정지",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )

    }

    internal val stopIcon: @Composable () -> Unit = {

        Icon(
            painter = painterResource(R.drawable.ic_stop),
            contentDescription = "종료",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )

    }

    /**
     * The play icon's description reads as resume rather than play, matching its use after a
     * pause.
     */
    internal val playIcon: @Composable () -> Unit = {

        Icon(
            painter = painterResource(R.drawable.ic_play),
            contentDescription = "재개",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )

    }
}
