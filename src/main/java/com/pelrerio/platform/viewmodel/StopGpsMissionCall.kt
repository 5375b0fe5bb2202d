package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.common.ApiResponse
import com.pelrerio.platform.repository.ChallengeRepository

/**
 * 종료한다 api
 *
 * 매개변수:
 * - currentOrder: 현재 미션 순서 (1이면 미션1, 그 외는 미션2)
 * - challengeNo: 챌린지 번호
 * - memberMissionNo: 멤버 미션 번호
 */
val StopGpsMissionCall: suspend ((Int, String, String) -> ApiResponse<Any>) = { currentOrder: Int, challengeNo: String, memberMissionNo: String ->
    (if (currentOrder == 1) {
        // Order 1 stops mission 1; every other value, including 0, stops mission 2.
        ChallengeRepository.stopGpsMission1(challengeNo, memberMissionNo)
    } else {
        ChallengeRepository.stopGpsMission2(challengeNo, memberMissionNo)
    }) as ApiResponse<Any>
}
