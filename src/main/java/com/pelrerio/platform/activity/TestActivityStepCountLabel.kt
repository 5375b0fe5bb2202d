/*
 * Supplies the first numbered test screen label, for checking step count.
 */
package com.pelrerio.platform.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TestActivityStepCountLabel() {
    // Default Text styling applies, unlike the confirm label.
    Text("1. 걸음수 확인")
}
