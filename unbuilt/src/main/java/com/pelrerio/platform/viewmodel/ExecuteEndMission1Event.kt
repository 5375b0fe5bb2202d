/*
 * Emits a NetworkError mission event for a failed mission 1 end. Its retry action calls
 * executeEndMission1 again with the same request, and its other action calls forceStopAndClose.
 */
package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.request.GpsMission1EndRequest

internal suspend fun executeEndMission1Event(
    model: ChallengeViewModel,
    endRequest: GpsMission1EndRequest
) {
    model._missionEvent.emit(
        ChallengeViewModel.MissionEvent.NetworkError(
            "네트워크 오류",
            "미션 완료 처리 중 오류가 발생했어요.\n네트워크 연결 확인 후 다시 시도해주세요.",
            { model.executeEndMission1(endRequest) },
            { model.forceStopAndClose() }
        )
    )
}
