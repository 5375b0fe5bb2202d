/*
 * Keeps fixed composable lambdas as object-level values, so each is created once and the same
 * instance is reused rather than a new lambda being made at every call. The icon lambda takes no
 * receiver. The four label lambdas run with a RowScope receiver, so they fit slots that expect Row
 * content.
 */
package com.pelrerio.platform.ui.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// DebugFloatingButton에서 재사용하는 고정 컴포저블 람다
object `ComposableSingletons$DebugFloatingButtonKt` {
    /**
     * White-tinted menu icon, usable in a plain composable slot.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Floating Button",
            tint = Color.White,
        )
    }
    internal val lambda_2: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "웹 인터페이스 테스트",
        )
    }
    internal val lambda_3: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Native Activity 테스트",
        )
    }
    internal val lambda_4: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Test Activity 테스트",
        )
    }
    /**
     * Only this label sets an explicit white color. The other labels use Text's default color.
     */
    internal val lambda_5: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Compose 테스트",
            color = Color.White,
        )
    }
}
