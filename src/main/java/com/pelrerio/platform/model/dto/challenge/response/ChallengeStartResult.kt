/*
 * Carries the single exerciseNo returned as the result when a challenge starts.
 */
package com.pelrerio.platform.model.dto.challenge.response

data class ChallengeStartResult(
    val exerciseNo: String // 챌린지용 exerciseNo
)
