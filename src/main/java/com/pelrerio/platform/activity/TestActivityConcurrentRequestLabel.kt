/*
 * Supplies a test screen label for firing three simultaneous requests.
 */
package com.pelrerio.platform.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Needs a RowScope caller, such as Button content.
 */
@Composable
fun RowScope.TestActivityConcurrentRequestLabel() {
    Text("3회 연속(동시) 요청 실행")
}
