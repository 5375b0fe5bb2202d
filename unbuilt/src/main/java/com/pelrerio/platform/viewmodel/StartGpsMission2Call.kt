package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.common.ApiResponse
import com.pelrerio.platform.repository.ChallengeRepository

/**
 * GPS 미션2 시작 API를 호출하는 함수형 람다
 *
 * 매개변수:
 * - challengeNo: 챌린지 번호
 * - memberMissionNo: 멤버 미션 번호
 */
val StartGpsMission2Call: suspend ((String, String) -> ApiResponse<Any>) = { challengeNo: String, memberMissionNo: String ->
    ChallengeRepository.startGpsMission2(challengeNo, memberMissionNo)
}
