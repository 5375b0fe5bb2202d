/*
 * Emits a NetworkError mission event for a failed challenge start. Retry calls
 * executeStartMission1 again with the same time, value and permission callback, and the other
 * action calls emitClose(false, null).
 */
package com.pelrerio.platform.viewmodel

internal suspend fun executeStartMission1Event(
    model: ChallengeViewModel,
    missionTime: Double,
    missionValue: Double,
    onPermissionDenied: () -> Unit
) {
    model._missionEvent.emit(
        ChallengeViewModel.MissionEvent.NetworkError(
            "네트워크 오류",
            "챌린지 시작 중 오류가 발생했어요.\n네트워크 연결 확인 후 다시 시도해주세요.",
            { model.executeStartMission1(missionTime, missionValue, onPermissionDenied) },
            { model.emitClose(false, null) }
        )
    )
}
