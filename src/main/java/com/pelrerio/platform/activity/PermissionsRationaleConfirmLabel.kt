/*
 * Renders the bold, 16sp confirm label for a permissions rationale button or row.
 */
package com.pelrerio.platform.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver restricts calls to Row-like content, such as a Button's slot.
 */
@Composable
fun RowScope.PermissionsRationaleConfirmLabel() {
    Text("확인", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
