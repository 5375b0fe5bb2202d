package com.pelrerio.platform.viewmodel

/**
 * 두 번째 미션 시작 과정에서 예외가 발생했을 때 호출되어
 * Mission2 재시도 옵션을 포함한 NetworkError 이벤트를 발행하는 람다
 *
 * 매개변수:
 * - missionTime: 두 번째 미션의 목표 달리기 시간
 */
val ExecuteStartMission2ErrorEmitter: suspend ChallengeViewModel.(Double) -> Unit = { missionTime: Double ->
    _missionEvent.emit(
        ChallengeViewModel.MissionEvent.NetworkError(
            title = "네트워크 오류",
            message = "두 번째 미션 시작 중 오류가 발생했어요.\n네트워크 연결 확인 후 다시 시도해주세요.",
            onRetry = { executeStartMission2(missionTime) },
            onClose = { forceStopAndClose() }
        )
    )
}
