package com.pelrerio.platform.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * 页面级系统状态栏/导航栏图标深色/浅色控制
 *
 * 放在需要变更系统栏图标颜色的页面中，
 * 进入时应用指定颜色。
 *
 * 用法:
 *   SystemBarEffect(statusBarIconDark = false, navigationBarIconDark = false)
 *
 * @param statusBarIconDark 状态栏图标是否深色(true=深色图标, false=浅色图标)
 * @param navigationBarIconDark 导航栏图标是否深色(true=深色图标, false=浅色图标)
 */
@Composable
fun SystemBarEffect(
    statusBarIconDark: Boolean = false,
    navigationBarIconDark: Boolean = false
) {
    // The effect re-runs whenever either flag changes. onDispose does nothing, so leaving the page
    // keeps these colors until another page sets its own; nothing is restored on exit.
    DisposableEffect(statusBarIconDark, navigationBarIconDark) {
        // 进入页面时应用
        SystemBarState.setSystemBarIconDark(
            statusBar = statusBarIconDark,
            navigationBar = navigationBarIconDark
        )
        onDispose {}
    }
}
