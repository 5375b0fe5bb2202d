/*
 * Top-level helpers that turn raw numbers (seconds, meters, decimal-minute pace, altitude,
 * calories) into display strings. Every distance helper ends up in the Double formatDistance, and
 * formatDistanceUnit uses the same 1000-meter threshold, so a value and its unit always agree.
 */
package com.pelrerio.platform.utils

// 時間格式化
fun formatDuration(seconds: Int, format: String = "%02d:%02d:%02d"): String {
    // Hours are not capped at 24. For example, 3725 gives 1, 2 and 5, so "01:02:05", and 90000
    // gives "25:00:00".
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return format.format(h, m, s)
}

fun formatElapsedTime(totalSeconds: Long): String {
    return formatDuration(totalSeconds.toInt())
}

// 距離格式化
fun formatDistance(meters: Double, includeUnit: Boolean = true, decimalPlaces: Int = 2): String {
    // Below 1000 the meters are truncated, not rounded: 999.9 gives "999 m". At or above 1000,
    // 1234.5 gives "1.23 km" with the default two places.
    return if (meters >= 1000) {
        val km = meters / 1000.0
        val formatted = "%.${decimalPlaces}f".format(km)
        if (includeUnit) "$formatted km" else formatted
    } else {
        val value = "${meters.toInt()}"
        if (includeUnit) "$value m" else value
    }
}

// 重載：整數版本
fun formatDistance(meters: Int): String = formatDistance(meters.toDouble(), decimalPlaces = 2)

// 單位距離格式化
fun formatDistanceValue(distanceMeters: Double): String {
    return formatDistance(distanceMeters, includeUnit = false, decimalPlaces = 2)
}
fun formatDistanceUnit(meters: Double): String {
    return if (meters >= 1000) "km" else "m"
}

// 合併版本
fun formatDistanceWithUnit(meters: Double): String {
    // There is no space between value and unit: 1500 gives "1.50km" and 800 gives "800m".
    return formatDistanceValue(meters) + formatDistanceUnit(meters)
}

// 其他格式化函數
fun formatAltitude(altitude: Double): String = "${altitude.toInt()}m"
fun formatCalories(calories: Int): String = "${calories}kcal"

// 配速格式化
fun formatPace(pace: Double): String {
    // Pace is in decimal minutes. For example, 5.5 gives "5'30\"", with any fractional second
    // truncated. Zero or negative pace shows the placeholder.
    return if (pace > 0) {
        val minutes = pace.toInt()
        val seconds = ((pace - minutes) * 60).toInt()
        "%d'%02d\"".format(minutes, seconds)
    } else {
        "--'--\""
    }
}
