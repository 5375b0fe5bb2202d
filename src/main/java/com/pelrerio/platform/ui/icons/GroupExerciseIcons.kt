package com.pelrerio.platform.ui.icons

import com.pelrerio.platform.R

/**
 * 集体健身 App 界面专用图标映射
 * 
 * 这些图标的作用：
 * - 映射到 drawable 资源。
 * 
 * 使用示例：
 * Icon(painterResource(GroupExerciseIcons.Stop), "停止")
 */
object GroupExerciseIcons {
    
    /// 停止按钮 - 方块图标
    val Stop = R.drawable.ic_stop
    
    /// 向上箭头
    val ChevronUp = R.drawable.ic_chevron_up
    
    /// 向下箭头
    val ChevronDown = R.drawable.ic_chevron_down
    
    /// 向左箭头
    val ChevronLeft = R.drawable.ic_chevron_left
    
    /// 向右箭头
    val ChevronRight = R.drawable.ic_chevron_right
    
    /// 排名图标
    val Ranking = R.drawable.ic_ranking
    
    /// GPS 定位图标
    val Gps = R.drawable.ic_gps
}
