package com.pelrerio.platform.ui.view.challenge.gpsmission

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import com.pelrerio.platform.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.CircleOverlay
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.ui.components.GpsButton
import com.pelrerio.platform.ui.map.NaverMap
import com.pelrerio.platform.ui.map.drawCircle
import com.pelrerio.platform.ui.map.remove
import com.pelrerio.platform.ui.theme.pretendard

/**
 * GPS 미션 화면의 실제 UI를 담당하는 껍데기 컴포넌트입니다.
 *
 * - 상단 영역: 시간(00:00) 및 미션 안내 텍스트.
 * - 중앙 영역: 집 위치(homeLatitude, homeLongitude) 주변 반경을 시각적으로 표시한 네이버 지도.
 * - 하단 영역: 외출 종료 버튼(원형 버튼)을 배치.
 *
 * @param time 현재 외출 누적 시간 (예: "00:35")
 * @param missionOrder 미션 번호
 * @param subtitle 미션 상태 설명 (예: "20초 이내 집에 도착하세요")
 * @param todayMission 서버에서 받아온 오늘의 GPS 미션 정보 (좌표, 허용 반경 등 포함, null 가능)
 * @param mapCenter 외부에서 제어 및 전달 받은 현재 위치 좌표
 * @param mapZoom 외부에서 제어 및 전달 받은 지도 축적 레벨 (예: 18f)
 * @param onBackClick 외출 종료 버튼 클릭 시 호출되는 콜백.
 * @param onGpsButtonClick GPS 버튼 클릭 시 현재 위치로 이동하기 위한 콜백
 */
@Composable
fun GpsMissionContent(
    time: String = "00:00",
    missionOrder: Int = 1,
    subtitle: String = "",
    todayMission: GpsTodayResult? = null,
    mapCenter: LatLng? = null,
    mapZoom: Float? = null,
    onBackClick: () -> Unit = {},
    onGpsButtonClick: () -> Unit = {}
) {
    val context = LocalContext.current
    // The profile image follows MemberManager's flow, so the map marker updates whenever the
    // stored URL changes.
    val userProfileUrl by MemberManager.userProfileUrl.collectAsState()

    // 뒤로 가기 차단 여부 (true이면 뒤로 가기를 무시)
    var isBackBlocked by remember { mutableStateOf(true) }

    // 뒤로 가기 처리 (현재는 비활성화)
    BackHandler(enabled = false) {
        if (!isBackBlocked) {
            onBackClick()
        }
    }

    // 지도가 현재 위치를 따라가는 상태인지 여부 (기본값 true)
    var isMapInteractive by remember { mutableStateOf(true) }

    // 시스템 상태 및 네비게이션 바가 지도 영역을 침범하도록 계산하여 투명한 레이아웃을 구현
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Used both for the logo margin and for the bottom button padding, keeping the two aligned
    // above the system bar.
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // 제스처 네비게이션 사용 여부 확인
    val isGestureNavigation = remember(context) {
        // Any failure reading the setting is treated as non-gesture navigation, so layout falls
        // back to the smaller 12dp extra padding.
        try {
            // A missing key returns the default 0, which also counts as non-gesture navigation.
            Settings.Secure.getInt(context.contentResolver, "navigation_mode", 0) == 2
        } catch (e: Exception) {
            false
        }
    }

    // 네이버 지도 객체 참조 (로고 마진 설정 및 원 그리기에 사용)
    var naverMapInstance by remember { mutableStateOf<NaverMap?>(null) }

    // Keyed on the map and the bottom inset, so the logo margin is recomputed once the map is
    // ready and whenever the navigation bar height changes.
    LaunchedEffect(naverMapInstance, navigationBarPadding) {
        // Runs only after onMapReady has stored the map. Until then the effect exits, and it runs
        // again when naverMapInstance changes.
        val map = naverMapInstance ?: return@LaunchedEffect
        // setLogoMargin takes pixels, so every dp value below is multiplied by this density before
        // conversion.
        val density = context.resources.displayMetrics.density

        // 깨끗한 디자인(간격)을 위한 기본 여백 (dp 단위)
        // 제스처 내비게이션일 때는 조금 더 넓게 설정
        val extraPaddingDp = if (isGestureNavigation) 24f else 12f
        // For example, with a 24dp navigation bar and gesture navigation this is 24 + 24 = 48dp.
        // With button navigation it is 24 + 12 = 36dp.
        val cleanPaddingDp = navigationBarPadding.value + extraPaddingDp

        // Matches the 80dp height of the bottom button row, so the logo sits above the end-outing
        // button rather than behind it.
        val bottomButtonAreaHeight = 80f

        // 안전 여백 (16dp)
        val safeMarginDp = 16f

        // 최종 로고 하단 마진 계산 (px 단위)
        val logoBottomMargin = ((cleanPaddingDp + bottomButtonAreaHeight + safeMarginDp) * density).toInt()
        // 16dp at density 3.0 gives 48px. toInt truncates fractional pixels.
        val logoSideMargin = (16 * density).toInt()

        // Only the left and bottom margins are set. Continuing the example, (48 + 80 + 16) × 3.0 =
        // 432px bottom margin.
        map.uiSettings.setLogoMargin(logoSideMargin, 0, 0, logoBottomMargin)
    }

    // 네이버 지도 위에서 그려진 원형(반경)을 참조하여 제어 (기존 원을 지우고 새로 그리기 위함)
    var targetCircleOverlay by remember { mutableStateOf<CircleOverlay?>(null) }

    // 지도가 준비되었거나 미션 데이터가 변경되었을 때 원 그리기 갱신
    LaunchedEffect(naverMapInstance, todayMission, missionOrder) {
        // The circle can only be drawn once the map exists. The effect reruns when the map,
        // mission data or mission order changes.
        val map = naverMapInstance ?: return@LaunchedEffect

        // todayMission이 있고 좌표가 유효한 경우에만 실행
        todayMission?.let { mission ->
            if (mission.homeLatitude != 0.0 || mission.homeLongitude != 0.0) {
                // A coordinate of exactly (0.0, 0.0) is treated as "no home location" and draws
                // nothing. A zero in only one axis is still drawn.
                val lastRecordLatLng = LatLng(mission.homeLatitude, mission.homeLongitude)

                // 기존 원 제거
                targetCircleOverlay?.remove()

                // 미션 번호에 따라 반경 설정 (1번: 미션2 수치 기준, 2번: 25m 고정)
                when (missionOrder) {
                    // The existing circle is removed before this branch, so a missionOrder other
                    // than 1 or 2 leaves the map with no circle at all.
                    1 -> targetCircleOverlay = map.drawCircle(
                        center = lastRecordLatLng,
                        radius = mission.mission2Value.toDouble(),
                        color = Color(0x26EA5514),
                        outlineColor = Color.Transparent,
                        outlineWidth = 0
                    )
                    // Order 2 ignores the mission values and always uses a fixed 25m radius with a
                    // visible outline.
                    2 -> targetCircleOverlay = map.drawCircle(
                        center = lastRecordLatLng,
                        radius = 25.0,
                        color = Color(0x33A3C4F5),
                        outlineColor = Color(0xFFA3C4F5),
                        outlineWidth = 3
                    )
                }
            }
        }
    }

    // 컴포저블이 제거될 때 원 메모리에서 해제 (메모리 누수 방지)
    DisposableEffect(Unit) {
        // Removes the last drawn circle from the map when this composable leaves composition. If
        // no circle was ever drawn, this does nothing.
        onDispose {
            // Reads the current state value at disposal time, so it removes whichever circle was
            // drawn most recently, not the one present when the effect started.
            targetCircleOverlay?.remove()
        }
    }

    // 전체 화면 영역 설정 및 UI 구성
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFFF1F1F1))) { // 화면 전체를 회색 배경으로 덮음

        // 지도를 화면 전체에 꽉 차게 배치 (NaverMap, GpsButton 등 모두 이 위에 그려짐)
        NaverMap(
            modifier = Modifier.fillMaxSize(),
            profileImageUrl = userProfileUrl, // 현재 사용자의 프로필 이미지 URL
            currentLocation = mapCenter, // 현재 지도가 바라볼 위치 (부모가 상태 관리하며 명령 하달)
            targetZoom = mapZoom, // 지도 줌 레벨
            isAutoCenter = isMapInteractive, // 현재 위치를 따라가는 상태인지 여부
            onAutoCenterChange = { isMapInteractive = it }, // 위치 추적 상태 갱신
            onMapReady = { naverMapInstance = it } // 지도 로딩 완료 시 객체 저장
        )

        // 상단 정보 영역과 GPS 버튼이 들어갈 레이아웃 구조
        Column(modifier = Modifier.fillMaxSize()) {
            // 상단 정보 영역 (타이머 및 미션 텍스트)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF1F1F1))
                    .padding(top = 30.dp + statusBarTopPadding, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 외출 누적 타이머 텍스트
                Text(
                    text = time,
                    color = Color.Black,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = pretendard,
                    textAlign = TextAlign.Center,
                    lineHeight = 59.8.sp
                )
                // 미션 번호와 부제 텍스트
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 미션 번호 동그라미 뱃지
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .background(Color(0xFFE3E3E3), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge shows the raw number. Values above two digits may not fit the
                        // 22dp circle at this font size.
                        Text(
                            text = missionOrder.toString(),
                            color = Color.Black,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = pretendard
                        )
                    }

                    // An empty subtitle still occupies the row next to the badge, so the badge
                    // stays visible on its own.
                    Text(
                        text = subtitle,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = pretendard
                    )
                }
            }

            // 그라데이션과 버튼을 감싸는 컨테이너 (남은 공간을 차지함)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // GPS 버튼 아래 배경 그라데이션 (가시성 확보)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(Brush.verticalGradient(colors = listOf(Color(0xFFF1F1F1), Color.Transparent)))
                )

                // 현재 위치로 지도 이동시키는 GPS 버튼
                GpsButton(
                    onClick = {
                        onGpsButtonClick() // 상위로 이벤트 전달
                        isMapInteractive = true // 버튼 클릭 시 위치 추적 상태로 전환
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 16.dp, end = 16.dp)
                )
            }
        }

        // 최하단 버튼 영역 (그라데이션 포함)
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        ) {
            // 그라데이션 배경 (아래로 갈수록 불투명해짐)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(80.dp)
                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color(0xFFF1F1F1))))
            )

            // 하단 버튼 구역 (외출 종료 버튼)
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp + navigationBarPadding)
                    .fillMaxWidth()
                    .height(80.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 외출 종료 버튼
                IconButton(
                    onClick = {
                        onBackClick()
                    },
                    modifier = Modifier
                        .size(80.dp)
                        .background(Color(0xFF212121), CircleShape)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_stop),
                        contentDescription = "종료",
                        modifier = Modifier.size(32.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
