package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.response.GpsMission1StartResult
import com.pelrerio.platform.model.dto.common.ApiResponse
import com.pelrerio.platform.repository.ChallengeRepository

/**
 * GPS 미션1 시작 API를 호출하는 함수형 람다
 *
 * 매개변수:
 * - challengeNo: 챌린지 번호
 *
 * 반환: ApiResponse<GpsMission1StartResult>
 */
val StartGpsMission1Call: suspend ((String) -> ApiResponse<GpsMission1StartResult>) = { challengeNo: String ->
    ChallengeRepository.startGpsMission1(challengeNo)
}
