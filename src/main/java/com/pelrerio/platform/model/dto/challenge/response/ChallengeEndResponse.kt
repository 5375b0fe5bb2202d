package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * 챌린지 종료 API 응답 DTO
 *  - code: API 응답 안에서의 성공/실패 코드
 */
data class ChallengeEndResponse(
    override val code: Int,
    override val result: Any? = null,
    override val message: String? = null,
) : ApiResponse<Any?>
