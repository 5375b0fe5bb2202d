/*
 * Shows a toast card in Compose with a profile picture, nickname, an optional asset icon, a
 * message and a pulsing speaker icon. The caller controls visibility. A keyed effect waits three
 * seconds after visible turns true, then calls onDismiss, and the caller is expected to set
 * visible back to false. AnimatedVisibility slides the card down from one full height above on
 * enter and back up on exit. It shows the card only while data is non-null. The icon bitmap is
 * decoded from app assets and cached per icon path.
 */
package com.pelrerio.platform.ui.view.groupexercise

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.pelrerio.platform.ui.icons.LucideIcons
import com.pelrerio.platform.ui.theme.DesignTokens
import com.pelrerio.platform.ui.theme.pretendard
import kotlinx.coroutines.delay

/**
 * TTS 토스트
 *
 * - 3초 자동 닫힘
 * - 아래로 fadeIn + slideDown
 * - 스피커 아이콘 깜빡임
 *
 * @param data TTS 데이터 (null일 경우 표시 안 함)
 * @param visible 표시 여부
 * @param onDismiss 닫힘 콜백 (자동 3초 후)
 * @param modifier Modifier
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun TTSToast(
    data: TTSToastData?,
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // visible이 true일 때만 3초 후 닫힘 트리거
    LaunchedEffect(visible) {
        // The effect is keyed on visible, so setting it false within the 3000 ms cancels the wait
        // and onDismiss is skipped. Going false then true again restarts the full wait. If data is
        // null while visible is true, onDismiss still fires even though nothing was shown.
        if (visible) {
            delay(3000)
            onDismiss()
        }
    }

    // 아래로 fadeIn + slideDown
    val enter = slideInVertically(
        initialOffsetY = { -it }
    ) + fadeIn()

    // 위로 fadeOut + slideUp
    val exit = slideOutVertically(
        targetOffsetY = { -it }
    ) + fadeOut()

    // Both conditions must hold. Clearing data while visible stays true also triggers the exit
    // animation.
    AnimatedVisibility(
        visible = visible && data != null,
        modifier = modifier,
        enter = enter,
        exit = exit,
    ) {
        // The transition is created inside the animated content, so the pulse starts when the card
        // enters and stops when it leaves. Alpha runs from 0.4 to 1 over 1000 ms and then
        // reverses, so one full blink takes 2000 ms.
        val infinite = rememberInfiniteTransition("speaker")
        val alpha by infinite.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1000),
                repeatMode = RepeatMode.Reverse
            ), label = "speakerAlpha"

        )

        // run makes data the receiver, so icon, profileImageUrl, nickname and message below are
        // read from it.
        data ?.run {
            val ctx = LocalContext.current
            // Keyed on icon, so decoding runs again only when the asset path changes. runCatching
            // turns a missing asset or an open error into null, and a failed decodeStream also
            // gives null.
            val bitmap = remember(icon) {
                runCatching {
                    ctx.assets.open(icon)?.let { stream ->
                        android.graphics.BitmapFactory.decodeStream(stream)?.asImageBitmap()
                    }
                }.getOrNull()

            }

        // The first horizontal padding is applied before shadow and background, which insets the
        // card from the screen edges. The second padding is the space inside the card.
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DesignTokens.spacingLg)
                .shadow(DesignTokens.shadowXl, RoundedCornerShape(DesignTokens.radiusLg))
                .background(
                    DesignTokens.bgElevated,
                    RoundedCornerShape(DesignTokens.radiusLg)
                )
                .padding(horizontal = DesignTokens.spacingLg, vertical = DesignTokens.spacingMd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // A fixed 32dp circle. Crop fills the circle whatever the source image's aspect ratio.
            GlideImage(
                model = profileImageUrl,
                contentDescription = nickname,
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )

            // weight(1f) gives the text column all the leftover width, which pushes the speaker
            // icon to the card's right edge.
            Column(
                modifier = Modifier.weight(1f).padding(start = DesignTokens.spacingMd),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = nickname,
                    color = DesignTokens.textPrimary,
                    fontSize = DesignTokens.fontSizeXs,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = pretendard
                )
                Row(horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {

                    // When decoding failed, no icon is drawn and the message still keeps its start
                    // padding.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    Text(
                        text = message,
                        modifier = Modifier.padding(start = DesignTokens.spacingXs),
                        color = DesignTokens.textSecondary,
                        fontSize = DesignTokens.fontSizeSm,
                        fontFamily = pretendard,
                    )
                }

            }

                // alpha is the pulsing value from the infinite transition above.
                Icon(
                    painter = painterResource(LucideIcons.Volume2),
                    contentDescription = "재생 중",
                    tint = DesignTokens.colorInfo,
                    modifier = Modifier
                        .size(16.dp)
                        .alpha(alpha)
                )

        }

        }
    }
}
