/*
 * Supplies a test screen label for injecting an invalid token.
 */
package com.pelrerio.platform.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Needs a RowScope caller, such as Button content.
 */
@Composable
fun RowScope.TestActivityInvalidTokenLabel() {
    Text("잘못된 토큰 주입")
}
