/*
 * Holds one shared composable lambda that renders the start-challenge button label, created once
 * with the object and reused wherever it is referenced.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.pelrerio.platform.ui.view.challenge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pelrerio.platform.ui.theme.pretendard

internal object ComposableSingletonsStartLocationScreenKt {
    /**
     * RowScope receiver lets it fill a button's content slot; text is 18sp, medium weight, in the
     * pretendard family.
     */
    val startButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "챌린지 시작",
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pretendard,
        )
    }
}
