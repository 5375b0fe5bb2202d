package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * GPS MISSION2 책 날개 2km 중단 응답 DTO
 * - code: 응답 코드(성공/실패 코드)
 * - message: 안내 메시지
 * - result: 미션 결과
 */
data class GpsMission2StopResponse(
    override val code: Int,
    override val result: Any? = null,
    override val message: String? = null,
) : ApiResponse<Any?>
