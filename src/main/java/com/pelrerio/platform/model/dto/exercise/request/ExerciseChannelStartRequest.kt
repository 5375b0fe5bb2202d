package com.pelrerio.platform.model.dto.exercise.request

/**
 * 그룹(채널) 운동 시작 요청 DTO
 */
data class ExerciseChannelStartRequest(
    val channelNo: String
)
