package com.pelrerio.platform.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrerio.platform.PelreRioApp
import com.pelrerio.platform.R
import com.pelrerio.platform.manager.UIStateManager
import com.pelrerio.platform.ui.theme.footerBackground
import com.pelrerio.platform.ui.theme.footerIconActive
import com.pelrerio.platform.ui.theme.footerIconInactive
import com.pelrerio.platform.ui.theme.pretendard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * PelreRio 기본 하단 네비게이션 탭 목록.
 *
 * 순서: 운동, 기록, 홈, 챌린지, 쇼핑
 */
val defaultNavigationTabs: List<NavigationTab> = listOf(
    NavigationTab(label = "운동",   iconResId = R.drawable.ic_nav_health),
    NavigationTab(label = "기록",   iconResId = R.drawable.ic_nav_record),
    NavigationTab(label = "홈",     iconResId = R.drawable.ic_nav_home),
    NavigationTab(label = "챌린지", iconResId = R.drawable.ic_nav_challenge),
    NavigationTab(label = "쇼핑",   iconResId = R.drawable.ic_nav_shopping)
)

/**
 * PelreRio 공통 하단 네비게이션 바 컴포넌트.
 *
 * 하단 고정 탭 네비게이션 바.
 * 네비게이션 바 네이티브 색상은 Compose SideEffect로 동기화된다.
 * UIStateManager를 통해 시스템 내비게이션 바 색상을 바 배경색으로 설정한다.
 *
 * @param selector 현재 선택된 탭 인덱스
 * @param onTabSelected 탭 선택 시 호출되는 콜백 (탭 인덱스)
 * @param modifier 외부에서 전달되는 Modifier
 * @param tabs 표시할 탭 목록 (기본값: PelreRio 5탭)
 * @param backgroundColor 바 배경 색상 (기본값: footerBackground)
 * @param activeColor 선택된 탭 아이콘 색상 (기본값: footerIconActive)
 * @param inactiveColor 비선택 탭 아이콘 색상 (기본값: footerIconInactive)
 */
@Composable
fun FooterNavigation(
    selector: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tabs: List<NavigationTab> = defaultNavigationTabs,
    backgroundColor: Color = footerBackground,
    activeColor: Color = footerIconActive,
    inactiveColor: Color = footerIconInactive
) {
    // 시스템 내비게이션 바 색상을 불투명한 바 배경색으로 동기화
    SideEffect {
        // SideEffect runs after every successful recomposition, so the bar colour is set again
        // each time. Alpha is forced to 1 so a translucent backgroundColor still gives an opaque
        // system bar.
        UIStateManager.setNavigationBarColor(
            color = backgroundColor.copy(alpha = 1f)
        )
    }

    // Background is applied before the insets padding, so the rounded fill also covers the
    // navigation bar area. The 63.dp height comes after that padding, so the inset is included in
    // the 63.dp and is not added on top.
    Row(
        modifier = modifier
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
            )
            .windowInsetsPadding(WindowInsets.navigationBars)
            .fillMaxWidth()
            .height(63.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The index is the only identity passed to onTabSelected and compared with selector.
        // Reordering tabs changes which route each position sends, because the route mapping is by
        // index and not by label.
        tabs.forEachIndexed { index, tab ->
            NavigationTabButton(
                tab = tab,
                selected = selector == index,
                activeColor = activeColor,
                inactiveColor = inactiveColor,
                onClick = {
                    onTabSelected(index)

                    // 브릿지 페이지 라우트 매핑
                    // 1:기록, 2:홈, 3:챌린지, 4:쇼핑, 그 외:홈
                    val route = when (index) {
                        // The route only takes effect when index is not 0, so index 0 never
                        // reaches the WebView. With a tabs list longer than five, any index above
                        // 4 sends "home".
                        1 -> "record"
                        2 -> "home"
                        3 -> "challenge"
                        4 -> "shopping"
                        else -> "home"
                    }
                    
                    // 0(운동)을 제외한 탭은 WebView로 라우트 전송
                    if (index != 0) {
                        // Each click opens a new scope on Dispatchers.IO that nothing cancels, so
                        // the emit may finish after the bar has left composition. The click
                        // handler itself never suspends.
                        CoroutineScope(Dispatchers.IO).launch {
                            // WebView의 onNativeNavigation을 라우트 인자로 실행하도록 명령 전송
                            PelreRioApp.webViewCommandFlow.emit(
                                PelreRioApp.WebViewCommand("onNativeNavigation", "'$route'")
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * 개별 하단 탭 버튼.
 *
 * @param tab 탭 데이터
 * @param selected 선택 상태
 * @param activeColor 선택 색상
 * @param inactiveColor 비선택 색상
 * @param onClick 클릭 콜백
 */
@Composable
private fun NavigationTabButton(
    tab: NavigationTab,
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit
) {
    // 선택/비선택 색상 결정
    val contentColor = if (selected) activeColor else inactiveColor

    // The clickable comes before the padding, so the touch area covers the padded region and not
    // only the icon and text.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(top = 10.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The label is used both as the content description and as the visible text, so changing
        // it changes what accessibility services read.
        Icon(
            painter = painterResource(id = tab.iconResId),
            contentDescription = tab.label,
            tint = contentColor,
            modifier = Modifier.height(24.dp)
        )
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = tab.label,
            color = contentColor,
            fontFamily = pretendard,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp,
            lineHeight = 13.sp
        )
    }
}
