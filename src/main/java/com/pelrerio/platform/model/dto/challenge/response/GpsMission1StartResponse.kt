package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * GPS MISSION1 자유러닝 시작 응답 DTO
 * - code: 응답 코드
 * - message: 안내 메시지
 * - result: { exerciseNo, memberMissionNo } 구조
 */

data class GpsMission1StartResponse(
    override val code: Int,
    override val result: GpsMission1StartResult? = null,
    override val message: String? = null,
) : ApiResponse<GpsMission1StartResult>
