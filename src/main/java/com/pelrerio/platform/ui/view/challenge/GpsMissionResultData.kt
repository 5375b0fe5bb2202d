package com.pelrerio.platform.ui.view.challenge

/** 미션 결과 데이터 */
data class GpsMissionResultData(
    val title: String,
    val description: String,
    val elapsedTime: String = "00:00",
    val secondStatLabel: String,
    val secondStatValue: String,
    val isSuccess: Boolean = false,
    val exerciseNo: String? = null,
)
