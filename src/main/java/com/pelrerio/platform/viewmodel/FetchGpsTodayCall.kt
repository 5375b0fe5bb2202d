package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.model.dto.common.ApiResponse
import com.pelrerio.platform.repository.ChallengeRepository

/**
 * "오늘의 GPS 데이터" API를 호출하는 람다
 *
 * 매개변수:
 * - challengeNo: 챌린지 번호
 *
 * 반환: ApiResponse<GpsTodayResult>
 */
val FetchGpsTodayCall: suspend ((String) -> ApiResponse<GpsTodayResult>) = { challengeNo: String ->
    ChallengeRepository.getGpsToday(challengeNo)
}
