/*
 * Hands the end call for GPS mission 2 straight to ChallengeRepository.endGpsMission2, passing all
 * three arguments unchanged and returning its result.
 */
package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.request.GpsMission2EndRequest
import com.pelrerio.platform.repository.ChallengeRepository

internal suspend fun endGpsMission2Request(
    challengeNo: String,
    memberMissionNo: String,
    request: GpsMission2EndRequest
) = ChallengeRepository.endGpsMission2(
    challengeNo,
    memberMissionNo,
    request
)
