/*
 * Holds prebuilt composable lambdas that draw a white menu icon and several text labels. Each val
 * is created once, when its object first initializes, so every read returns the same lambda
 * instance.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletons {

    /**
     * The nested object only groups the lambdas; its vals are internal, so only this module can
     * read them.
     */
    object DebugFloatingButtonKt {

        // 1. 플로팅 버튼 아이콘
        internal val lambda_1: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Floating Button",
                tint = Color.White
            )
        }

        // 2. 버튼 라벨
        internal val lambda_2: @Composable (RowScope.() -> Unit) = { Text("웹 인터페이스 테스트") }
        /**
         * These labels share the RowScope receiver type, so they fit any slot that takes RowScope
         * content, such as a Material button's content.
         */
        internal val lambda_3: @Composable (RowScope.() -> Unit) = { Text("Native Activity 테스트") }
        internal val lambda_4: @Composable (RowScope.() -> Unit) = { Text("Test Activity 테스트") }
        internal val lambda_5: @Composable (RowScope.() -> Unit) = { Text("파일 선택 테스트") }
        /**
         * The channel identifier is written into the label string, so changing it means editing
         * this text.
         */
        internal val lambda_6: @Composable (RowScope.() -> Unit) = {
            Text("그룹 운동 시작 (채널 179ce833-695f-4fc2-872d-a2d142f70d8d)")
        }
    }
}
