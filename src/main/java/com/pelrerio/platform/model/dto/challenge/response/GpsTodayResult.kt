package com.pelrerio.platform.model.dto.challenge.response

import com.google.gson.annotations.SerializedName

/**
 * 서버 응답 중 `result` 객체 구조에 맞춘 `GpsTodayResult` DTO
 */
data class GpsTodayResult(
    @SerializedName("canChallengeToday")
    val canChallengeToday: Boolean,

    @SerializedName("totalMissionCount")
    val totalMissionCount: Int,

    @SerializedName("completedMissionCount")
    val completedMissionCount: Int,

    @SerializedName("missionOrder")
    val missionOrder: Int,

    @SerializedName("mission1Value")
    val mission1Value: Int,

    @SerializedName("mission2Value")
    val mission2Value: Int,

    @SerializedName("mission1Description")
    val mission1Description: String? = null,

    @SerializedName("mission2Description")
    val mission2Description: String? = null,

    @SerializedName("homeLatitude")
    val homeLatitude: Double,

    @SerializedName("homeLongitude")
    val homeLongitude: Double,

    @SerializedName("successRate")
    val successRate: Double
)
