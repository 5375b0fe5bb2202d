/*
 * Shows group-exercise rankings in a dimmed bottom sheet that covers 85% of the screen height,
 * with one row per participant showing rank badge, avatar, nickname, pace and total distance. Two
 * flags drive it: the caller's visible flag controls the dim backdrop's fade, and the local
 * showSheet flag controls the sheet's slide. Closing starts inside the overlay, from the back
 * button, a tap on the dim area or the close icon, and only lowers showSheet. A follow-up effect
 * then calls onDismiss, and the caller's visible flag decides when the backdrop fades out.
 * FullRankingOverlay builds one RankingItem per list entry.
 */
package com.pelrerio.platform.ui.view.groupexercise

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.pelrerio.platform.R
import com.pelrerio.platform.manager.GroupExerciseDataManager.GroupExerciseRanking
import com.pelrerio.platform.ui.theme.DesignTokens
import com.pelrerio.platform.ui.theme.pretendard
import com.pelrerio.platform.utils.formatDistanceUnit
import com.pelrerio.platform.utils.formatDistanceValue
import com.pelrerio.platform.utils.formatPace

import kotlinx.coroutines.delay

/**
 * 전체 랭킹 오버레이
 * - 바텀시트 형태
 * - 배경 딤 처리
 */
@Composable
fun FullRankingOverlay(
    visible: Boolean,
    rankings: List<GroupExerciseRanking>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 애니메이션을 위한 상태
    var showSheet by remember { mutableStateOf(false) }
    
    // 오버레이 표시 상태가 변경될 때 애니메이션 트리거
    LaunchedEffect(visible) {
        // Copies the caller's flag into showSheet, so the sheet slides in when visible becomes
        // true and slides out if the caller hides the overlay directly.
        showSheet = visible
    }
    
    // 애니메이션 완료 후 실제로 제거
    LaunchedEffect(showSheet) {
        // Only a close started inside the overlay passes this check: showSheet is false while
        // visible is still true. When the caller sets visible to false, both flags end up false
        // and onDismiss is not called a second time.
        if (!showSheet && visible) {
            // 애니메이션이 완료된 후 콜백 호출
            delay(100) // 애니메이션 시간만큼 대기
            // The 100 ms wait lets the slide-out start before the caller is notified. The backdrop
            // stays until the caller turns visible off, and if it never does, the dim layer stays
            // with no sheet.
            onDismiss()
        }
    }
    
    // 닫기 핸들러
    val handleDismiss = {
        showSheet = false
    }
    
    // 백 버튼 핸들러
    BackHandler(enabled = visible) {
        // Back is intercepted only while visible is true. It runs the same close path as the dim
        // tap and the close icon.
        handleDismiss()
    }
    
    // The outer layer follows visible directly, so the dim fades in at once while the sheet slides
    // in separately on showSheet. Tapping the dim area anywhere outside the sheet closes it;
    // indication = null removes the ripple on that tap.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = modifier.fillMaxSize()
    ) {
        // 배경 (딤 처리)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = handleDismiss
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // 바텀시트 내용
            AnimatedVisibility(
                visible = showSheet,
                enter = slideInVertically(
                    initialOffsetY = { it }
                ),
                exit = slideOutVertically(
                    targetOffsetY = { it }
                )
            ) {
                // 오버레이 본체
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxSize(0.85f)
                        .let {
                            // 클릭 이벤트 추가 - 바텀시트 영역 클릭시 이벤트 소비
                            it.clickable(enabled = false) { }
                        }
                        .background(
                            DesignTokens.bgElevated,
                            RoundedCornerShape(
                                topStart = DesignTokens.radiusXl,
                                topEnd = DesignTokens.radiusXl
                            )
                        )
                ) {
                    // 헤더
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                1.dp,
                                DesignTokens.borderDefault,
                                RoundedCornerShape(
                                    topStart = DesignTokens.radiusXl,
                                    topEnd = DesignTokens.radiusXl
                                )
                            )
                            .padding(
                                horizontal = DesignTokens.spacingLg,
                                vertical = DesignTokens.spacingXl
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The header shares the sheet's top-corner radius for its 1 dp border, so
                        // the outline follows the rounded top edge.
                        Text(
                            text = "전체 랭킹",
                            fontFamily = pretendard,
                            fontSize = DesignTokens.fontSizeLg,
                            fontWeight = FontWeight.Bold,
                            color = DesignTokens.textPrimary
                        )
                        // Uses the same handleDismiss lambda as the back button and the dim tap,
                        // so all three close paths behave the same.
                        IconButton(
                            onClick = handleDismiss,
                            modifier = Modifier.size(32.dp)
                        ) {
                            // The 20 dp icon sits inside a 32 dp button, which keeps the tap
                            // target larger than the glyph.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "닫기",
                                modifier = Modifier.size(20.dp),
                                tint = DesignTokens.textSecondary
                            )
                        }
                    }
                    
                    // 랭킹 목록
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Rows appear in the list's own order, with no sorting here; the rank
                        // number shown comes from each entry. No key is given, so items are
                        // tracked by position, and an empty list shows only the header.
                        items(rankings) { ranking ->
                            RankingItem(
                                ranking = ranking,
                                isMe = ranking.isMe
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 랭킹 아이템
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun RankingItem(
    ranking: GroupExerciseRanking,
    isMe: Boolean = false,
    modifier: Modifier = Modifier
) {
    // ifEmpty replaces only a zero-length nickname; a name of spaces is kept as is. The result is
    // used both as the visible name and as the avatar's content description.
    val displayNickname = ranking.nickname.ifEmpty { "참여자" }
    // 랭크별 배지 색상
    val (badgeBgColor, badgeTextColor) = when (ranking.rank) {
        // Ranks 1, 2 and 3 get fixed badge colours with white text. Any other value, including 0
        // or a negative rank, falls to the theme's tertiary background with secondary text.
        1 -> Color(0xFFFFD700) to Color.White
        2 -> Color(0xFFC0C0C0) to Color.White
        3 -> Color(0xFFCD7F32) to Color.White
        else -> DesignTokens.bgTertiary to DesignTokens.textSecondary
    }
    
    // The caller's modifier comes first, then the highlight and the divider, and padding last.
    // That order makes the background and the bottom line span the full row, including its
    // padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (isMe) {
                    // Only the current user's row gets the rounded secondary background, which
                    // marks it within the list.
                    Modifier.background(
                        DesignTokens.bgSecondary,
                        RoundedCornerShape(DesignTokens.radiusMd)
                    )
                } else {
                    // A plain Modifier adds nothing, so other rows keep a transparent background.
                    Modifier
                }
            )
            .drawBehind {
                // The line is drawn at y = size.height, so the 1 dp stroke is centred on the row's
                // bottom edge and runs its full width, acting as a divider. It draws after the
                // highlight, so it shows on top of it.
                drawLine(
                    color = DesignTokens.borderDefault,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            }
            .padding(
                horizontal = DesignTokens.spacingLg,
                vertical = DesignTokens.spacingMd
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 순위 배지
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(
                    color = badgeBgColor,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The rank number is rendered unchanged, so a two- or three-digit rank must still fit
            // the 28 dp circle.
            Text(
                text = ranking.rank.toString(),
                fontFamily = pretendard,
                fontSize = DesignTokens.fontSizeSm,
                fontWeight = FontWeight.Bold,
                color = badgeTextColor
            )
        }
        
        // 프로필 이미지
        Box(
            modifier = Modifier
                .padding(start = DesignTokens.spacingMd)
                .size(40.dp)
                .clip(CircleShape)
                .background(DesignTokens.bgTertiary),
            contentAlignment = Alignment.Center
        ) {
            // The placeholder icon is composed first, so it lies beneath the image in the same
            // circular box.
            Icon(
                painter = painterResource(R.drawable.ic_map_profile),
                contentDescription = "기본 프로필",
                modifier = Modifier.size(24.dp),
                tint = DesignTokens.textTertiary
            )
            // matchParentSize makes the image fill the whole 40 dp circle over the placeholder.
            // Crop scaling fills the circle without stretching non-square photos.
            GlideImage(
                model = ranking.profileImageUrl,
                contentDescription = displayNickname,
                modifier = Modifier
                    .matchParentSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        
        // 사용자 정보
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = DesignTokens.spacingMd)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The wrapping Column carries weight(1f), so it takes all width left after the
                // badge, the avatar and the distance, and pushes the distance to the row's right
                // end.
                Text(
                    text = displayNickname,
                    fontFamily = pretendard,
                    fontSize = DesignTokens.fontSizeBase,
                    fontWeight = FontWeight.SemiBold,
                    color = DesignTokens.textPrimary
                )
            }
            // The pace text is whatever formatPace returns for realtimePace, prefixed with the
            // label.
            Text(
                text = "페이스 ${formatPace(ranking.realtimePace)}",
                fontFamily = pretendard,
                fontSize = DesignTokens.fontSizeXs,
                color = DesignTokens.textTertiary
            )
        }
        
        // 누적 거리
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            // The value and the unit both come from the same totalDistance, so they always agree.
            // The Row aligns their bottom edges so the smaller unit sits low beside the number.
            Text(
                text = formatDistanceValue(ranking.totalDistance),
                fontFamily = pretendard,
                fontSize = DesignTokens.fontSizeBase,
                fontWeight = FontWeight.Bold,
                color = DesignTokens.textPrimary
            )
            // The 2 dp start padding is the only gap between the number and its unit.
            Text(
                text = formatDistanceUnit(ranking.totalDistance),
                modifier = Modifier.padding(start = 2.dp),
                fontFamily = pretendard,
                fontSize = DesignTokens.fontSizeXs,
                fontWeight = FontWeight.Normal,
                color = DesignTokens.textTertiary
            )
        }
    }
}
