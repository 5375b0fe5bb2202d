package com.pelrerio.platform.ui.icons

import com.pelrerio.platform.R

/**
 * Lucide Icons 图标映射
 * 
 * 这些图标的作用：
 * - 映射到 drawable 资源。
 * 
 * 使用方式：
 * Icon(painterResource(LucideIcons.TriangleAlert), "警告")
 * Icon(painterResource(LucideIcons.MapPin), "定位")
 */
object LucideIcons {
    
    /// 竖大拇指
    val ThumbsUp = R.drawable.ic_lucide_thumbs_up
    
    /// 手势
    val HandMetal = R.drawable.ic_lucide_hand_metal
    
    /// 脚印
    val Footprints = R.drawable.ic_lucide_footprints
    
    /// 靶心
    val Target = R.drawable.ic_lucide_target
    
    /// 计时器
    val Timer = R.drawable.ic_lucide_timer
    
    /// 上升趋势 - 折线向上
    val TrendingUp = R.drawable.ic_lucide_trending_up
    
    /// 下降趋势 - 折线向下
    val TrendingDown = R.drawable.ic_lucide_trending_down
    
    /// 闪电
    val Zap = R.drawable.ic_lucide_zap
    
    /// 大脑
    val Brain = R.drawable.ic_lucide_brain
    
    /// 定位 - 图钉
    val MapPin = R.drawable.ic_lucide_map_pin
    
    /// 警告三角
    val TriangleAlert = R.drawable.ic_lucide_triangle_alert
    
    /// 施工
    val Construction = R.drawable.ic_lucide_construction
    
    /// 云雨
    val CloudRain = R.drawable.ic_lucide_cloud_rain
    
    /// 救生圈
    val LifeBuoy = R.drawable.ic_lucide_life_buoy
    
    /// 电池低电量 - 电池低
    val BatteryLow = R.drawable.ic_lucide_battery_low
    
    /// 火焰 - 火焰图标
    val Flame = R.drawable.ic_lucide_flame
    
    /// 时钟 - 时钟图标
    val Clock = R.drawable.ic_lucide_clock
    
    /// 水滴 - 水滴图标
    val Droplets = R.drawable.ic_lucide_droplets
    
    /// 圆形暂停
    val CirclePause = R.drawable.ic_lucide_circle_pause
    
    /// 喇叭
    val Volume2 = R.drawable.ic_lucide_volume_2
    
    /// 多人
    val Users = R.drawable.ic_lucide_users
    
    /// 叉号
    val X = R.drawable.ic_lucide_x
    
    /// 向上箭头
    val ArrowUp = R.drawable.ic_lucide_arrow_up
    
    /// 向右箭头
    val ChevronRight = R.drawable.ic_lucide_chevron_right

    /// 方框
    val Square = R.drawable.ic_lucide_square
}
