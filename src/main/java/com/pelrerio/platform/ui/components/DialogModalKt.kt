/*
 * Draws a single app-wide confirmation dialog from the shared globalDialogState. DialogModal draws
 * nothing unless the state is visible and holds data. When both hold, it shows a fixed-width card
 * with a title, a message and a row of up to two buttons. Each button, and the platform dismiss
 * request, runs its callback from the current data first and then calls dismiss() on the same
 * shared state.
 */
package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelrerio.platform.ui.theme.black
import com.pelrerio.platform.ui.theme.gray000
import com.pelrerio.platform.ui.theme.pretendard

/**
 * DialogModal reads isVisible and currentData only from this one shared instance, so code
 * elsewhere that changes it controls what the modal shows.
 */
val globalDialogState = DialogState()

@Composable
fun DialogModal() {
    val dialogState = globalDialogState

    // 보이지 않는 상태거나, 표시할 데이터가 없으면 아무것도 그리지 않고 종료한다.
    if (!dialogState.isVisible) return

    // Visibility is checked first, so a visible state with null currentData still draws nothing.
    val data = dialogState.currentData ?: return

    // DialogProperties only turns off the platform width here, so back press and outside taps keep
    // their defaults and reach onDismissRequest. The exit callback is chosen in the order
    // onRequestExit, then onCancel, then onDismiss. For example, with onRequestExit null and
    // onCancel set, only onCancel runs. The callback always runs before dismiss().
    Dialog(
        onDismissRequest = {
            val exitAction = data.onRequestExit ?: data.onCancel
            // 종료 요청 콜백이 있으면 그것을, 없으면 onDismiss 콜백을 실행한다.
            val dispatchExit = {
                if (exitAction != null) {
                    exitAction.invoke()
                } else {
                    data.onDismiss?.invoke()
                }
            }
            dispatchExit()
            dialogState.dismiss() // 다이얼로그 닫기 트리거
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Turning off the platform default width lets this fixed 300dp width take effect. Clipping
        // before the background keeps the white fill inside the rounded corners.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .padding(top = 24.dp)
        ) {
            Text(
                text = data.title,
                color = Color(0xFF212121),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = pretendard,
                textAlign = TextAlign.Center,
                lineHeight = 27.sp
            )
            // An annotated message wins when present; otherwise the plain message is wrapped so
            // that one Text call handles both cases.
            val descriptionAnnotatedToDraw = data.annotatedMessage ?: AnnotatedString(data.message)
            Text(
                text = descriptionAnnotatedToDraw,
                color = Color(0xFF646464),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = pretendard,
                textAlign = TextAlign.Center,
                lineHeight = 19.6.sp,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The column pads only its top, so this 300dp row sits flush with the card's sides and
            // bottom.
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .width(300.dp)
                    .height(52.dp)
                    .drawBehind {
                        // 버튼 영역 상단에 1dp 두께의 가로 구분선을 긋는다.
                        drawLine(
                            color = Color(0xFFF1F1F1),
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
            ) {
                // A cancel label takes the left button with onCancel; otherwise it is the dismiss button.
                val dismissLabel = data.cancelText ?: data.dismissText
                // Because cancelText wins whenever it is non-null, an empty cancelText hides this
                // button even when dismissText is set.
                if (!dismissLabel.isNullOrEmpty()) {
                    // The callback is chosen by the same cancelText null check as the label, so a
                    // cancel label always runs onCancel and a dismiss label runs onDismiss. With
                    // weight(1f) on both buttons, two visible buttons get 150dp each and a lone
                    // button fills all 300dp.
                    Button(
                        onClick = {
                            val dismissCallback = if (data.cancelText != null) data.onCancel else data.onDismiss
                            dismissCallback?.invoke()
                            dialogState.dismiss() // 다이얼로그 닫기 트리거
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = gray000
                        ),
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp)
                    ) {
                        Text(
                            text = dismissLabel,
                            color = Color(0xFF646464),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = pretendard,
                            lineHeight = 24.sp
                        )
                    }
                }
                // An empty confirmText hides the confirm button. When it is shown, onConfirm is
                // called directly with no null check, then the dialog is dismissed.
                if (data.confirmText.isNotEmpty()) Button(
                    onClick = {
                        val confirmCallback = data.onConfirm
                        confirmCallback.invoke()
                        dialogState.dismiss() // 다이얼로그 닫기 트리거
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = black
                    ),
                    shape = RoundedCornerShape(0.dp),
                    contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                ) {
                    Text(
                        text = data.confirmText,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = pretendard,
                        lineHeight = 24.sp
                    )
                }
            }
        }
    }
}
