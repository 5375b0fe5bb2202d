package com.pelrerio.platform.model.dto.challenge.response

import com.google.gson.annotations.SerializedName

/**
 * GPS 자유러닝 미션 시작 응답에서 결과로 쓰이는 DTO
 * - 운동 기록 번호
 * - 미션 기록 번호
 */
data class GpsMission1StartResult(
    @SerializedName("exerciseNo")
    val exerciseNo: String,
    @SerializedName("memberMissionNo")
    val memberMissionNo: String
)
