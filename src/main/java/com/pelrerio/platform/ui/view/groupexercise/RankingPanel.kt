/*
 * Draws a bottom sheet for a group workout screen that slides between three snap positions: fully
 * open, a default partly open state and a minimised strip. One Animatable vertical offset moves
 * both the sheet and the red stop button floating above it. Drags on the sheet's top column (grip
 * bar plus participant count) move that offset directly. On release it springs to the nearest snap
 * point and reports the visible height through onVisibleHeightChanged. The sheet's measured
 * height, tracked with onSizeChanged, is needed before any offset can be worked out, so the first
 * snap happens in a LaunchedEffect keyed on that height. Inside the sheet, the caller's figures
 * feed a personal stats row, a tabbed horizontally scrolling strip of message buttons and the top
 * three ranking entries.
 */
package com.pelrerio.platform.ui.view.groupexercise

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.model.groupexercise.CommunicationCategory
import com.pelrerio.platform.model.groupexercise.MessageType
import com.pelrerio.platform.ui.icons.LucideIcons
import com.pelrerio.platform.ui.theme.DesignTokens
import com.pelrerio.platform.ui.theme.pretendard
import com.pelrerio.platform.utils.formatDistanceValue
import com.pelrerio.platform.utils.formatDistanceUnit
import com.pelrerio.platform.utils.formatDistanceWithUnit
import com.pelrerio.platform.utils.formatPace
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// 패널 스냅 상태
private const val PANEL_EXPANDED = 0
/**
 * The three snap state codes. panelState starts at the bare literal 1, and animatePanelToState
 * writes 0, 1 and 2 directly, so these constants must keep their current numbers.
 */
private const val PANEL_COLLAPSED = 1
private const val PANEL_MINIMIZED = 2

/**
 * Holds no workout state of its own, only the sheet position: all figures and rankings come in as
 * parameters and all user actions leave through the callbacks. onVisibleHeightChanged receives a
 * height in whole pixels, or 0 when the sheet is fully open. onSendCommunication receives a
 * message type's category together with the type.
 */
@Composable
fun RankingPanel(
    rankings: List<GroupExerciseDataManager.GroupExerciseRanking>,
    participantCount: Int,
    myRank: Int,
    distance: Double,
    pace: Double,
    calories: Int,
    profileImageUrl: String?,
    gapDistance: Double?,
    rankGap: Int?,
    onStopClick: () -> Unit,
    onSendCommunication: (CommunicationCategory, MessageType) -> Unit,
    onViewAllRanking: () -> Unit,
    onVisibleHeightChanged: (Int) -> Unit = {},
    selectedType: MessageType? = null,
    includePace: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Converts the fixed dp heights below to pixels so they can be compared with the measured
    // sheet height and the Animatable offset, which are both in pixels.
    val density = LocalDensity.current
    val navBarPadding = WindowInsets.navigationBars.asPaddingValues()
    // The navigation bar inset is added both to the sheet's bottom padding and to the collapsed
    // and minimised visible heights, so those states keep the same size above the bar.
    val bottomPadding = navBarPadding.calculateBottomPadding()
    // Drag callbacks are plain lambdas rather than suspend functions, so offset changes are
    // started as coroutines in this scope, which is cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()

    // 패널 높이 (onSizeChanged로 실제 높이 추적)
    var totalPanelHeight by remember { mutableStateOf(0f) }

    // 3단계 상태: COLLAPSED(기본) / EXPANDED(확장) / MINIMIZED(최소)
    var panelState by remember { mutableStateOf(1) } // COLLAPSED

    // 기본(COLLAPSED) 상태에서 보이는 높이
    val collapsedH = with(density) { (210.dp + bottomPadding).toPx() }
    // 최소화(MINIMIZED) 상태에서 보이는 높이
    val minimizedH = with(density) { (100.dp + bottomPadding).toPx() }

    // Downward translation of the sheet in pixels: 0 shows the whole sheet, and larger values push
    // it further down. It starts at 0 and stays there until the effect below snaps it once the
    // height is known.
    val offsetY = remember { Animatable(0f) }

    // totalPanelHeight가 측정되면 COLLAPSED 상태일 때 오프셋을 맞춤
    LaunchedEffect(totalPanelHeight) {
        // Runs each time the measured height changes, but only re-snaps while the sheet is in the
        // default state; a height change while open or minimised leaves the offset where it is.
        // The first measurement also lands here, since panelState starts at 1.
        if (totalPanelHeight > 0f && panelState == 1) {
            // Offset that leaves exactly collapsedH showing. Example at density 1 with no inset: a
            // 600 px sheet gives 600 − 210 = 390. A sheet shorter than collapsedH clamps to 0 and
            // is shown whole.
            offsetY.snapTo((totalPanelHeight - collapsedH).coerceAtLeast(0f))
            // The caller learns the default visible height here once the sheet is measured, and
            // again after each drag release.
            onVisibleHeightChanged(collapsedH.toInt())
        }
    }

    // Shared by the shadow and the background so both follow the same outline with rounded top
    // corners.
    val shape = RoundedCornerShape(
        topStart = DesignTokens.radiusXl,
        topEnd = DesignTokens.radiusXl
    )

    // The outer Box stacks the stop button over the sheet. The button's lambda offset reads the
    // same offsetY as the sheet, and its fixed offset of −(44dp + spacingMd) keeps it floating
    // just above the sheet's top edge in every snap state.
    Box(modifier = modifier.fillMaxWidth()) {
        // 종료 버튼 (실제 offsetY를 따라서 이동)
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(0, offsetY.value.roundToInt()) }
                .offset(y = -(44).dp - DesignTokens.spacingMd) // 위로 올림
                .size(44.dp)
                .shadow(
                    elevation = 12.dp,
                    shape = CircleShape,
                    spotColor = Color(0x59EF4444)
                )
                .background(DesignTokens.colorError, CircleShape)
                .clickable { onStopClick() },
            contentAlignment = Alignment.Center
        ) {
            // White rounded square inside the red circle, drawn as the stop symbol.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(Color.White, RoundedCornerShape(2.dp))
            )
        }

        // 메인 패널
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(0, offsetY.value.roundToInt()) }
                // 그림자
                .shadow(
                    elevation = 8.dp,
                    shape = shape,
                    clip = false
                )
                // 배경
                .background(
                    color = DesignTokens.bgElevated,
                    shape = shape
                )
                // 패널 전체 드래그 소비 (백그라운드 전파 방지)
                .pointerInput(Unit) {
                    // The panel's own pointer input makes touches on it stop here instead of
                    // reaching the map behind; nothing is consumed, so the tabs, buttons and drag
                    // handle inside still get their taps.
                    awaitPointerEventScope { awaitPointerLoop() }
                }
                // 하단 네비게이션 바만큼 패딩
                .padding(bottom = bottomPadding)
                .onSizeChanged { totalPanelHeight = it.height.toFloat() }
        ) {
            // ── 드래그 핸들 (최상단) ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // 클로저 캡처 방지: 최신 값을 항상 읽기 위해 State 객체를 직접 참조
                        detectVerticalDragGestures(
                            onDragEnd = { scope.launch {
                                // Same example as above: a 600 px sheet with collapsedH 210 and
                                // minimizedH 100 gives collapsedOffset 390 and minimizedOffset
                                // 500.
                                val collapsedOffset = (totalPanelHeight - collapsedH).coerceAtLeast(0f)
                                val minimizedOffset = (totalPanelHeight - minimizedH).coerceAtLeast(0f)
                                val currentOffset = offsetY.value

                                // 스냅 포인트 결정
                                val targetState = when {
                                    // A release more than halfway toward fully open opens the
                                    // sheet fully. With collapsedOffset 390, a release at offset
                                    // 150 (below 195) snaps to 0.
                                    currentOffset < collapsedOffset * 0.5f -> PANEL_EXPANDED   // 완전 확장
                                    // A release past the midpoint of the default and minimised
                                    // offsets minimises: (390 + 500) / 2 = 445, so 460 minimises.
                                    // Because both tests are strict, an offset of exactly 445 or
                                    // exactly 195 stays in the default state.
                                    currentOffset > (collapsedOffset + minimizedOffset) * 0.5f -> PANEL_MINIMIZED // 최소화
                                    else -> PANEL_COLLAPSED                                      // 기본
                                }

                                // Stored before the animation starts, so the LaunchedEffect above
                                // already sees the new state if the height changes while the sheet
                                // is moving.
                                panelState = targetState

                                val targetOffset = when (targetState) {
                                    PANEL_EXPANDED -> 0f
                                    PANEL_COLLAPSED -> collapsedOffset
                                    PANEL_MINIMIZED -> minimizedOffset
                                    else -> collapsedOffset
                                }

                                // The spring runs in a child coroutine so the height callback
                                // below fires at release rather than after the bounce settles. A
                                // new drag's snapTo cancels a running animation, since an
                                // Animatable runs one mutation at a time.
                                launch {
                                    // A low-bouncy spring, so a release made past a snap point
                                    // overshoots slightly before settling.
                                    offsetY.animateTo(
                                        targetValue = targetOffset,
                                        animationSpec = spring(
                                            dampingRatio = Spring.DampingRatioLowBouncy,
                                            stiffness = Spring.StiffnessMediumLow
                                        )
                                    )
                                }
                                // EXPANDED일 때는 패널이 전체 화면을 덮으므로 visibleHeightPx를 0으로 보고
                                onVisibleHeightChanged(
                                    when (targetState) {
                                        // The open state reports 0 rather than the sheet's height,
                                        // as the comment above describes.
                                        PANEL_EXPANDED -> 0
                                        PANEL_COLLAPSED -> collapsedH.toInt()
                                        PANEL_MINIMIZED -> minimizedH.toInt()
                                        else -> collapsedH.toInt()
                                    }
                                )
                            } },
                            onVerticalDrag = { change, dragAmount ->
                                scope.launch {
                                    // Recomputed on every drag event from the current height, so
                                    // the lower limit follows the sheet's present size.
                                    val minimizedOffset = (totalPanelHeight - minimizedH).coerceAtLeast(0f)
                                    // Upward drags stop at 0 (fully open). Downward drags may go
                                    // 30 % of minimizedH past the minimised offset, e.g. 500 + 0.3
                                    // × 100 = 530 px; the release spring then pulls the sheet back
                                    // to 500.
                                    val newOffset = (offsetY.value + dragAmount)
                                        .coerceIn(0f, minimizedOffset + minimizedH * 0.3f) // 최소화 위치에서 약간의 여유
                                    // snapTo moves without animation, so the sheet follows the
                                    // finger pixel for pixel while dragging.
                                    offsetY.snapTo(newOffset)
                                }
                            }
                        )
                    }
                    .padding(top = DesignTokens.spacingMd, bottom = DesignTokens.spacingSm),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Grip bar. The whole enclosing column, including the participant count row, is
                // the drag area, not just this bar.
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .background(
                            color = DesignTokens.borderDefault,
                            shape = CircleShape
                        )
                )

                // ── 참여 인원 ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = DesignTokens.spacingLg,
                            top = DesignTokens.spacingMd,
                            end = DesignTokens.spacingLg
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(LucideIcons.Users),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = DesignTokens.textSecondary
                    )
                    // participantCount is shown as given; the same value is the denominator of the
                    // rank line in MyInfoRow.
                    Text(
                        text = "${participantCount}명 참여중",
                        modifier = Modifier.padding(start = DesignTokens.spacingXs),
                        color = DesignTokens.textSecondary,
                        fontSize = DesignTokens.fontSizeSm,
                        fontFamily = pretendard
                    )
                }
            }

            // ── 내 정보 ──
            MyInfoRow(
                rank = myRank,
                total = participantCount,
                distance = distance,
                pace = pace,
                calories = calories,
                profileImageUrl = profileImageUrl,
                gapDistance = gapDistance,
                rankGap = rankGap
            )

            // ── 이모지 바 ──
            EmojiBar(onSendCommunication = onSendCommunication, selectedType = selectedType, includePace = includePace)

            // ── 실시간 랭킹 ──
            RankingListSection(
                rankings = rankings.take(3),
                onViewAllRanking = onViewAllRanking
            )

        }
    }
}


/** 내 순위 + 거리 같은 정보 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun MyInfoRow(
    rank: Int,
    total: Int,
    distance: Double,
    pace: Double,
    calories: Int,
    profileImageUrl: String?,
    gapDistance: Double?,
    rankGap: Int?
) {

    // Shows the user's avatar, their rank out of the total, three stats and, when available, the
    // distance to the next target rank. The avatar is loaded through Glide from profileImageUrl.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesignTokens.bgSecondary)
            .border(1.dp, DesignTokens.borderDefault)
            .padding(
                horizontal = DesignTokens.spacingLg,
                vertical = DesignTokens.spacingMd
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 프로필 이미지 (mini)
        GlideImage(
            model = profileImageUrl,
            contentDescription = "내 프로필",
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .border(1.dp, DesignTokens.borderDefault, CircleShape),
            contentScale = ContentScale.Crop
        )

        // weight(1f) gives the rank and stats all the leftover width, which pushes the gap badge
        // to the far end when it is shown.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = DesignTokens.spacingMd)
        ) {
            // 순위 (baseline 정렬)
            Row(verticalAlignment = Alignment.Top) {
                // Both texts align by baseline, which overrides the row's Top alignment, so the
                // smaller " / N명" sits on the same text line as the larger rank number.
                Text(
                    text = "${rank}위",
                    modifier = Modifier.alignByBaseline(),
                    color = DesignTokens.textPrimary,
                    fontSize = DesignTokens.fontSizeBase,
                    fontWeight = FontWeight.Bold,
                    fontFamily = pretendard
                )

                Text(
                    text = " / ${total}명",
                    modifier = Modifier.alignByBaseline(),
                    color = DesignTokens.textTertiary,
                    fontSize = DesignTokens.fontSizeXs,
                    fontWeight = FontWeight.Normal,
                    fontFamily = pretendard
                )
            }

            // 거리, 페이스, 칼로리 (한 줄, baseline 정렬로 단위 하강 방지)
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(DesignTokens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Distance is split into number and unit by two formatting helpers so StatItem can
                // style them separately.
                StatItem(formatDistanceValue(distance), formatDistanceUnit(distance))
                StatItem(formatPace(pace), "페이스")
                // Calories are printed as the raw integer, without digit grouping.
                StatItem(calories.toString(), "kcal")
            }
        }

        // The badge appears only when both values exist and the gap is positive. A zero or
        // negative gap, or either value null, hides it entirely.
        if (gapDistance != null && rankGap != null && gapDistance > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(LucideIcons.ArrowUp),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = DesignTokens.colorPrimary
                )
                // Shows the target rank followed by the formatted distance to it: rankGap 3 gives
                // "3위까지 " followed by the output of formatDistanceWithUnit.
                Text(
                    text = "${rankGap}위까지 ${formatDistanceWithUnit(gapDistance)}",
                    color = DesignTokens.colorPrimary,
                    fontSize = DesignTokens.fontSizeXs,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = pretendard
                )
            }
        }
    }
}


/**
 * Pairs a bold value with a smaller grey label on a shared baseline, so a label in a different
 * font size does not sink below or float above the number.
 */
@Composable
private fun StatItem(value: String, label: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = value,
            modifier = Modifier.alignByBaseline(),
            color = DesignTokens.textPrimary,
            fontSize = DesignTokens.fontSizeSm,
            fontWeight = FontWeight.Bold,
            fontFamily = pretendard
        )
        // The 2dp start padding keeps the label off the value; its 10.sp size is fixed here rather
        // than taken from DesignTokens.
        Text(
            text = label,
            modifier = Modifier
                .padding(start = 2.dp)
                .alignByBaseline(),
            color = DesignTokens.textTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pretendard
        )
    }
}


/** 이모지 바 - 탭 + 가로 스크롤 */
@Composable
private fun EmojiBar(
    onSendCommunication: (CommunicationCategory, MessageType) -> Unit,
    selectedType: MessageType? = null,
    includePace: Boolean = false
) {
    // The tab choice is local to this composable and starts on the cheer tab each time EmojiBar
    // enters composition; the caller never sees it.
    var selectedTab by remember { mutableStateOf(EmojiTab.CHEER) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // 탭 행
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // One equal-width cell per enum entry, in declaration order, so each entry added to
            // EmojiTab adds a tab.
            EmojiTab.entries.forEach { tab ->
                val isSelected = selectedTab == tab
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clickable { selectedTab = tab },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = tab.label,
                        color = if (isSelected) DesignTokens.colorPrimary
                        else DesignTokens.textTertiary,
                        fontSize = DesignTokens.fontSizeSm,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = pretendard
                    )
                    // 인디케이터
                    if (isSelected) {
                        // Indicator under the selected tab's label, 60 % of the cell's width.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth(0.6f)
                                .height(3.dp)
                                .background(DesignTokens.colorPrimary, CircleShape)
                        )
                    }
                }
            }
        }

        // 이모지 가로 스크롤
        val scrollState = rememberScrollState()
        // Switching tabs returns the strip to its start, so the new list is not shown scrolled
        // partway along.
        LaunchedEffect(selectedTab) { scrollState.scrollTo(0) }

        // With includePace false, the cheer tab drops its PACE category and shows only TEAM types.
        // The other tabs have no PACE category, so they are unaffected.
        val filteredCategories = if (includePace) {
            selectedTab.categories
        } else {
            selectedTab.categories.filter { it != CommunicationCategory.PACE }
        }
        // Types are listed category by category in the tab's category order, and within each
        // category in the order MessageType.getByCategory returns.
        val filteredTypes = filteredCategories.flatMap { MessageType.getByCategory(it) }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Thin divider along the strip's top edge. drawBehind comes before
                    // horizontalScroll in the chain, so the line stays in place while the buttons
                    // scroll.
                    drawLine(
                        color = DesignTokens.borderDefault,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                .horizontalScroll(scrollState)
                .padding(horizontal = DesignTokens.spacingLg, vertical = DesignTokens.spacingSm),
            horizontalArrangement = Arrangement.spacedBy(DesignTokens.spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            // A highlight is drawn only on the status tab. A selectedType from any other category
            // is never shown as selected, though clicking it still sends it.
            filteredTypes.forEach { type ->
                val isSelected = selectedTab == EmojiTab.STATUS && selectedType == type
                // Each click passes the type's own category along with the type, so the caller
                // gets both without looking the category up.
                EmojiButton(
                    type = type,
                    selected = isSelected,
                    onClick = { onSendCommunication(type.category, type) }
                )
            }
        }
    }
}


/** 이모지 버튼 */
@Composable
private fun EmojiButton(
    type: MessageType = MessageType.GO_GO,
    selected: Boolean = false,
    onClick: () -> Unit = {}
) {
    // The 2dp border is added only when selected. A border modifier does not change layout, so
    // selected and unselected buttons keep the same size.
    val borderMod = if (selected) {
        Modifier.border(2.dp, DesignTokens.colorPrimary, RoundedCornerShape(DesignTokens.radiusMd))
    } else {
        Modifier
    }

    val context = LocalContext.current

    // The icon is read from the app's assets once per icon path and kept across recompositions; a
    // type with a different icon path loads its own.
    val bitmap = remember(type.icon) {
        // A missing or unreadable asset, or a stream that fails to decode, leaves bitmap null. The
        // button then shows only its label.
        runCatching {
            // use closes the asset stream whether decoding succeeds or throws.
            context.assets.open(type.icon).use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()
    }

    // The fixed 56dp width keeps all buttons the same size in the strip. clip comes before the
    // border, background and clickable, so all three follow the rounded shape and the ripple stays
    // inside it.
    Column(
        modifier = Modifier
            .width(56.dp)
            .clip(RoundedCornerShape(DesignTokens.radiusMd))
            .then(borderMod)
            .background(DesignTokens.bgTertiary)
            .clickable { onClick() }
            .padding(vertical = DesignTokens.spacingSm),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // ICON
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
        }

        Spacer(modifier = Modifier.height(2.dp))

        // TEXT 고정 폭 + 중앙 정렬
        Text(
            text = type.label,
            color = if (selected) DesignTokens.colorPrimary else DesignTokens.textSecondary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pretendard,
            lineHeight = 9.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}


/** 실시간 랭킹 */
@Composable
private fun RankingListSection(
    rankings: List<GroupExerciseDataManager.GroupExerciseRanking>,
    onViewAllRanking: () -> Unit
) {

    // 헤더
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, DesignTokens.borderDefault)
            .padding(
                horizontal = DesignTokens.spacingLg,
                vertical = DesignTokens.spacingSm
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Emits a header row and a column of entries straight into the caller's Column, with no
        // wrapper of its own. The header's trailing link fires onViewAllRanking.
        Text(
            text = "실시간 랭킹",
            color = DesignTokens.textPrimary,
            fontSize = DesignTokens.fontSizeBase,
            fontWeight = FontWeight.Bold,
            fontFamily = pretendard
        )

        Row(
            modifier = Modifier.clickable { onViewAllRanking() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "전체보기",
                color = DesignTokens.textSecondary,
                fontSize = DesignTokens.fontSizeSm,
                fontWeight = FontWeight.Medium,
                fontFamily = pretendard
            )

            Icon(
                painter = painterResource(LucideIcons.ChevronRight),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = DesignTokens.textSecondary
            )
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Draws every entry it is given. RankingPanel passes at most the first three, and an empty
        // list leaves just the header.
        rankings.forEach { ranking ->
            RankingItem(ranking = ranking)
        }
    }
}

/** 이모지 탭 — '응원'(TEAM+PACE), '알림'(ALERT), '상태'(STATUS). */
private enum class EmojiTab(val label: String, val categories: List<CommunicationCategory>) {
    /**
     * Each tab maps to the categories whose message types it shows. CHEER is the only tab with
     * two, and its PACE half is dropped unless includePace is set.
     */
    CHEER("응원", listOf(CommunicationCategory.TEAM, CommunicationCategory.PACE)),
    ALERT("알림", listOf(CommunicationCategory.ALERT)),
    STATUS("상태", listOf(CommunicationCategory.STATUS)),
}

/**
 * 현재 [offsetY] 위치를 각 스냅 위치 사이의 중간점과 비교해 가장 가까운 스냅 상태(0: 펼침, 1: 접힘,
 * 2: 최소화)를 결정하고 tween 애니메이션으로 이동한다. 애니메이션 완료 후 노출 높이를 콜백으로 알린다.
 */
private suspend fun animatePanelToState(
    collapsedVisiblePx: Float,
    minimizedVisiblePx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    onVisibleHeightChanged: (Int) -> Unit,
    panelHeightPx: MutableState<Float>,
    panelState: MutableState<Int>,
) {
    // 접힘 / 최소화 상태에서의 오프셋
    val offsetCollapsed = (panelHeightPx.value - collapsedVisiblePx).coerceAtLeast(0f)
    // Applies the same snap rule as the drag release in RankingPanel, but takes the height and
    // state as MutableState, sets the state inside the when and moves with a tween of
    // durationSlow. Example: a 600 px height with 210 and 100 visible gives offsets 390 and 500;
    // an offset of 420 is not below 195 but is below 445, so the state becomes 1 and the target
    // 390.
    val offsetMinimized = (panelHeightPx.value - minimizedVisiblePx).coerceAtLeast(0f)
    val currentOffset = offsetY.value
    val target = when {
        // The midpoint tests use <, so an offset exactly on a midpoint goes to the less visible
        // state: 195 gives state 1 and 445 gives state 2.
        currentOffset < offsetCollapsed / 2f          -> { panelState.value = 0;  0f }
        currentOffset < (offsetCollapsed + offsetMinimized) / 2f -> { panelState.value = 1; offsetCollapsed }
        else                                          -> { panelState.value = 2; offsetMinimized }
    }
    offsetY.animateTo(target, tween(DesignTokens.durationSlow))
    // Reported only after the tween finishes, as panel height minus target: 600 − 390 = 210 for
    // state 1, and the full 600 for state 0.
    onVisibleHeightChanged((panelHeightPx.value - target).coerceAtLeast(0f).toInt())
}

/**
 * 드래그 중의 1:1 추적을 위해 즉시 snapTo 로 반영하되, 오프셋을 [0, 최소화 위치] 로 클램프한다.
 */
private suspend fun snapDragOffset(
    minimizedVisiblePx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    panelHeightPx: MutableState<Float>,
) {
    val offsetMinimized = (panelHeightPx.value - minimizedVisiblePx).coerceAtLeast(0f)
    // The lower limit has no extra margin here: with a minimised offset of 500, an offset of 480
    // plus a drag of 40 stops at 500.
    val next = (offsetY.value + dragAmount).coerceIn(0f, offsetMinimized)
    offsetY.snapTo(next)
}

/**
 * 포인터 이벤트를 계속 기다리기만 하고 아무 처리도 하지 않는다.
 */
private suspend fun AwaitPointerEventScope.awaitPointerLoop() {
    // The loop never ends on its own. It stays suspended waiting for events and stops only when
    // the surrounding pointerInput coroutine is cancelled, for example when the modifier leaves
    // composition.
    while (true) {
        // Events are awaited but not consumed, so they stay unconsumed for child handlers and for
        // any other handler that checks consumption.
        awaitPointerEvent()
    }
}
