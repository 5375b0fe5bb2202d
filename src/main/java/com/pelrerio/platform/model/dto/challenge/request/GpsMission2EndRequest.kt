package com.pelrerio.platform.model.dto.challenge.request

/**
 * GPS MISSION2 책 날개 2km 종료 요청 DTO
 * - totalDistance: 이동 거리(m)
 */
data class GpsMission2EndRequest(
    val totalDistance: Int
)
