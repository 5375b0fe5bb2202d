package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * 서버 응답 구조에 맞춰진 `GpsTodayResponse` DTO
 */
data class GpsTodayResponse(
    override val code: Int,
    override val result: GpsTodayResult? = null, // nullable로 설정
    override val message: String? = null // nullable로 설정
) : ApiResponse<GpsTodayResult>
