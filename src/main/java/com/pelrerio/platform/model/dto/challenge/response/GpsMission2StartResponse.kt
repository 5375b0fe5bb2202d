package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * 위치 미션2(책 날개 2km) 시작 응답
 * - code: 응답 코드
 * - message: 안내 메시지
 * - result: 미션 결과(현재 any)
 */
data class GpsMission2StartResponse(
    override val code: Int,
    override val result: Any? = null,
    override val message: String? = null,
) : ApiResponse<Any?>
