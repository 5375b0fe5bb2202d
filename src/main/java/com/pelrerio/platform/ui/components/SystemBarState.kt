/*
 * Holds app-wide flags for dark status-bar and navigation-bar icons, both starting false (light
 * icons). The setters write private MutableStateFlows, and observers read them through read-only
 * StateFlow views. Writing a value equal to the current one emits nothing new.
 */
package com.pelrerio.platform.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 系统栏图标状态管理对象
 *
 * 通过 StateFlow 管理状态栏和导航栏图标的深色/浅色切换。
 * - true  = 深色图标(适用于浅色背景)
 * - false = 浅色图标(适用于深色背景/图片背景)
 */
object SystemBarState {
    /** 状态栏图标是否深色 */
    private val _isStatusBarIconDark = MutableStateFlow(false)
    /**
     * Read-only view of the private flow, so only this object's setters can change it.
     */
    val isStatusBarIconDark: StateFlow<Boolean> = _isStatusBarIconDark

    /** 导航栏图标是否深色 */
    private val _isNavigationBarIconDark = MutableStateFlow(false)
    val isNavigationBarIconDark: StateFlow<Boolean> = _isNavigationBarIconDark

    var backupIsNavigationBarIconDark = MutableStateFlow(false)

    var backupIsStatusBarIconDark = MutableStateFlow(false)

    /**
     * 同时设置状态栏和导航栏图标颜色
     * @param statusBar 状态栏是否深色图标
     * @param navigationBar 导航栏是否深色图标(默认跟随状态栏)
     */
    fun setSystemBarIconDark(
        statusBar: Boolean,
        navigationBar: Boolean = statusBar
    ) {
        // These are two separate writes, so a collector combining both flows can briefly see the
        // new status value next to the old navigation value.
        _isStatusBarIconDark.value = statusBar
        _isNavigationBarIconDark.value = navigationBar
    }

    /** 设置状态栏图标颜色 */
    fun setStatusBarIconDark(dark: Boolean) {
        _isStatusBarIconDark.value = dark
    }

    /** 设置导航栏图标颜色 */
    fun setNavigationBarIconDark(dark: Boolean) {
        _isNavigationBarIconDark.value = dark
    }
}
