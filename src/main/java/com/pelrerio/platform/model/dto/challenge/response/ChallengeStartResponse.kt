package com.pelrerio.platform.model.dto.challenge.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * 챌린지 시작 API 응답 DTO
 *  - code: API 응답 안에서의 성공/실패 코드
 *  - result: ChallengeStartResult
 */
data class ChallengeStartResponse(
    override val code: Int,
    override val result: ChallengeStartResult? = null,
    override val message: String? = null,
) : ApiResponse<ChallengeStartResult>
