package com.pelrerio.platform.ui.components

import androidx.annotation.DrawableRes

/**
 * 네비게이션 탭 데이터
 */
data class NavigationTab(
    val label: String,
    @DrawableRes val iconResId: Int
)
