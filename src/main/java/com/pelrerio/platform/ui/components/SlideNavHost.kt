/*
 * Wraps Compose Navigation's NavHost so every route in the caller's graph shares one set of
 * transitions, all timed from durationMillis. Going forward, the new screen slides in leftward
 * while fading in, and the old screen only fades out. Going back, the revealed screen fades in and
 * the popped screen slides off to the right while fading out.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

/**
 * 带滑动过渡动画的导航宿主
 *
 * 基于 [NavHost] 封装，默认提供向左滑入、向右侧滑出的过渡动画。
 *
 * - 默认动画开箱即用： 默认提供向左滑入、向右侧滑出 + 淡入淡出效果
 * @param navController 导航控制器
 * @param startDestination 起始路由
 * @param durationMillis 动画时长(毫秒)
 * @param builder 导航图构建
 */
@Composable
fun SlideNavHost(
    navController: NavHostController,
    startDestination: String,
    durationMillis: Int = 300,
    builder: NavGraphBuilder.() -> Unit
) {

    // With the default 300 ms, the slides and the forward exit fade last 300 ms, while the two
    // short fades last 300 / 3 = 100 ms. Because of integer division, a duration below 3 gives
    // those short fades zero length.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        // 进入动画: 向左滑入 + 淡入
        enterTransition = {
            slideIntoContainer(
                towards = AnimatedContentTransitionScope.SlideDirection.Left,
                animationSpec = tween(durationMillis = durationMillis)
            ) + fadeIn(animationSpec = tween(durationMillis = durationMillis / 3))
        },
        // 退出动画: 淡出
        exitTransition = {
            fadeOut(animationSpec = tween(durationMillis = durationMillis))
        },
        // 返回进入动画: 淡入
        popEnterTransition = {
            fadeIn(animationSpec = tween(durationMillis = durationMillis / 3))
        },
        // 返回退出动画: 侧滑出 + 淡出
        popExitTransition = {
            slideOutOfContainer(
                towards = AnimatedContentTransitionScope.SlideDirection.Right,
                animationSpec = tween(durationMillis = durationMillis),
                targetOffset = { it }
            ) + fadeOut(animationSpec = tween(durationMillis = durationMillis / 3))
        },
        builder = builder
    )

}
