package com.pelrerio.platform.model.dto.challenge.request

/**
 * GPS MISSION1 자유러닝 종료 요청 DTO
 * - totalDistance: 이동 거리(m)
 */
data class GpsMission1EndRequest(
    val totalDistance: Int
)
