/*
 * Hands the end call for GPS mission 1 straight to ChallengeRepository.endGpsMission1, passing all
 * three arguments unchanged and returning its result.
 */
package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.request.GpsMission1EndRequest
import com.pelrerio.platform.repository.ChallengeRepository

internal suspend fun endGpsMission1Request(
    challengeNo: String,
    memberMissionNo: String,
    request: GpsMission1EndRequest
) = ChallengeRepository.endGpsMission1(
    challengeNo,
    memberMissionNo,
    request
)
