/*
 * Emits a NetworkError mission event for a failed mission 2 end. Retry calls executeEndMission2
 * again with the same inputs. The other action calls stopGpsMission on the model's current
 * challengeNo and closes from either of its callbacks.
 */
package com.pelrerio.platform.viewmodel

import com.pelrerio.platform.model.dto.challenge.request.GpsMission2EndRequest
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult

internal suspend fun executeEndMission2Event(
    model: ChallengeViewModel,
    endRequest: GpsMission2EndRequest,
    result: GpsTodayResult,
    capturedExerciseNo: String,
    capturedTotalDist: Int,
    capturedRemainTime: Int
) {
    model._missionEvent.emit(
        ChallengeViewModel.MissionEvent.NetworkError(
            "네트워크 오류",
            "미션 완료 처리 중 오류가 발생했어요.\n네트워크 연결 확인 후 다시 시도해주세요.",
            {
                // Retry reuses the exercise number, distance and remaining time handed to this
                // function, not values read from the model later.
                model.executeEndMission2(
                    endRequest,
                    result,
                    capturedExerciseNo,
                    capturedTotalDist,
                    capturedRemainTime
                )
            },
            {
                // Stop the GPS mission first; close the screen whether stopping succeeds or fails
                model.stopGpsMission(
                    model.challengeNo,
                    {
                        model.emitClose(false, null)
                    },
                    {
                        // This callback reaches the same emitClose(false, null) as the one above,
                        // only through executeEndMission2Close.
                        executeEndMission2Close(
                            model = model
                        )
                    }
                )
            }
        )
    )
}
