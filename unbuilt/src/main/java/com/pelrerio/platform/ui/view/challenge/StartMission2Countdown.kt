/*
 * Counts down sixty seconds before the second mission, showing the dialog again each second with
 * the remaining time highlighted. Confirming or dismissing calls startMission2Now. After the loop
 * it vibrates, closes the dialog and starts the second GPS mission.
 */
package com.pelrerio.platform.ui.view.challenge

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.pelrerio.platform.manager.UIStateManager
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.utils.HapticUtils
import com.pelrerio.platform.viewmodel.ChallengeViewModel
import kotlinx.coroutines.delay

suspend fun startMission2Countdown(
    context: Context,
    viewModel: ChallengeViewModel,
    challengeNo: String?,
    mission2Time: Double,
    startMission2Now: () -> Unit
) {
    // 1분 동안 1초씩 카운트다운
    for (i in 60 downTo 1) {
        // A new dialog is shown on every tick so the count updates; for example, on the third pass
        // i is 58.
        UIStateManager.dialogState.show(
            DialogData(
                title = "첫 번째 미션 성공!",
                message = buildAnnotatedString {
                    append("버튼을 누르면 두 번째 미션이 시작돼요.\n")
                    append("누르지 않으면 ")
                    withStyle(style = SpanStyle(color = Color(0xFFFF6600))) {
                        append("${i}초")
                    }
                    append(" 뒤 자동으로 시작돼요.")
                },
                confirmText = "바로 시작",
                onConfirm = { startMission2Now() },
                onDismiss = { startMission2Now() }
            )
        )
        delay(1000)
    }
    HapticUtils.startHapticFeedback(context)
    UIStateManager.dialogState.dismiss()
    // A null challenge number is sent as an empty string, and mission2Time becomes the first
    // mission's stop time.
    viewModel.startGpsMission2(
        challengeNo = challengeNo ?: "",
        stopMission1Time = mission2Time,
        addMission2Time = null
    )
}
