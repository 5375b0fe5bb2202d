/*
 * Shows a full-screen Naver map under an overlay layer with a top gradient, a home button and a
 * bottom row holding a start button and a GPS button. While location permission is granted and the
 * screen is resumed, a loop polls the current location once per second and feeds it to the map.
 * The map instance arrives through onMapReady and is then used to place the logo above the bottom
 * row and to hide the location overlay when the screen leaves. A back press exits only when
 * repeated within two seconds, and the start button accepts at most one tap per second.
 */
package com.pelrerio.platform.ui.view.exercise

import android.app.Activity
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.CurrentLocationHelper
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.ui.components.GpsButton
import com.pelrerio.platform.ui.components.HomeButton
import com.pelrerio.platform.ui.components.SystemBarEffect
import com.pelrerio.platform.ui.components.rememberLocationPermissionState
import com.pelrerio.platform.ui.map.NaverMap
import com.pelrerio.platform.utils.ToastUtils
import kotlinx.coroutines.delay

@Composable
fun ExerciseHomeScreen(
    onStartClick: () -> Unit = {},
    onExitClick: () -> Unit = {},
    onGpsClick: () -> Unit = {},
    onHomeClick: () -> Unit = {},
    onOtherClick: () -> Unit = {},
) {
    SystemBarEffect(true, true)

    val userProfileUrl by MemberManager.userProfileUrl.collectAsState()
    // Time of the last accepted start tap. Starting at 0 means the first tap always passes the
    // one-second check.
    var lastRequestTime by remember { mutableLongStateOf(0L) }
    // Time of the last back press that showed the toast. Starting at 0 means the first press never
    // exits.
    var back by remember { mutableLongStateOf(0L) }

    val context = LocalContext.current
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Read once per context. A missing setting falls back to 0, and any exception counts as not
    // gesture mode.
    val isGestureNavigationMode = remember(context) {
        try {
            val navigationMode = Settings.Secure.getInt(
                context.contentResolver,
                "navigation_mode",
                 0
            )
            navigationMode == 2 // 2 = Gesture navigation mode
        } catch (_: Exception) {
            false
        }
    }
    // Both extra paddings are zero but stay as terms in every inset sum below, so changing them
    // moves all dependent offsets together.
    val statusBarTopExtraPadding = 0.dp
    val navigationBarBottomExtraPadding = 0.dp

    // Example: a press at t=10000 stores 10000 and shows the toast, and a press at 11500 is 1500
    // ms later (≤ 2000), so it calls onExitClick. A press at 12500 would instead reset back and
    // show the toast again. The toast needs the context to be an Activity.
    BackHandler {
        val currentTime = System.currentTimeMillis()
        if (currentTime - back <= 2000) onExitClick()
        else {
            back = currentTime
            (context as? Activity)?.let { activity ->
                ToastUtils.showCustomToast(activity, "뒤로'버튼 한번 더 누르시면 종료됩니다.", 2000L)
            }
        }
    }

    // Null until the map reports ready. The logo and dispose effects both depend on it.
    var naverMap by remember { mutableStateOf<com.naver.maps.map.NaverMap?>(null) }
    var currentLocation by remember { mutableStateOf<LatLng?>(null) }
    // Passed to the map as isAutoCenter. The map can clear it through onAutoCenterChange, and the
    // GPS button sets it back to true.
    var isUserMovedFromCurrentLocation by remember { mutableStateOf(true) }
    val locationPermission = rememberLocationPermissionState()

    // 위치 추적 (1초 간격)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts when the permission result or lifecycle owner changes. repeatOnLifecycle cancels
    // the loop below RESUMED and starts it again on each resume.
    LaunchedEffect(locationPermission.isGranted, lifecycleOwner) {
        if (locationPermission.isGranted) {
            // Lifecycle-aware: onResume ~ onPause 동안만 위치 추적
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    // A null location leaves the previous value in place, and the second callback
                    // argument is ignored. The next request follows 1000 ms later whether or not
                    // this callback has fired.
                    CurrentLocationHelper.getCurrentLocation(context) { location, _ ->
                        location?.let {
                            currentLocation = LatLng(it.latitude, it.longitude)
                        }
                    }
                    delay(1000)
                }
            }
        }
    }

    // 화면 종료 시 위치 오버레이 숨김
    DisposableEffect(Unit) {
        onDispose {
            // Reads naverMap when disposal happens, so nothing is hidden if the map never became
            // ready.
            naverMap?.locationOverlay?.isVisible = false
        }
    }

    // 네이버 지도 로고 위치 조정
    LaunchedEffect(naverMap, navigationBarBottomPadding) {
        naverMap?.let { map ->
            val density = context.resources.displayMetrics.density
            val logoMargin = (16 * density).toInt() // 좌측 16dp
            val bottomNavigationHeight = if (isGestureNavigationMode) 24.dp else 12.dp
            // Matches the start button's minimum height so the logo clears the bottom row.
            val bottomButtonHeight = 56.dp
            val bottomSpacing = 16.dp
            // Example: a 48dp inset in gesture mode gives 48+0+24+56+16 = 144dp. At density 2.75
            // that is 396 px, with a left margin of 44 px. setLogoMargin takes pixels in left,
            // top, right, bottom order.
            val logoBottomMargin = navigationBarBottomPadding + navigationBarBottomExtraPadding + bottomNavigationHeight + bottomButtonHeight + bottomSpacing

            map.uiSettings.setLogoMargin(
                logoMargin,
                0,
                0,
                (logoBottomMargin.value * density).toInt()
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {

        NaverMap(
            modifier = Modifier.fillMaxSize().zIndex(1f),
            profileImageUrl = userProfileUrl,
            currentLocation = currentLocation,
            isAutoCenter = isUserMovedFromCurrentLocation,
            onAutoCenterChange = { isUserMovedFromCurrentLocation = it },
            onMapReady = { naverMap = it }
        )

        // Drawn above the map (zIndex 2 over 1) and fills the screen, so each child places itself
        // by alignment.
        Box(modifier = Modifier.fillMaxSize().zIndex(2f)) {
            // Height is 80dp plus the status bar inset. The gradient fades from opaque to fully
            // transparent of the same colour.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(
                        80.dp + statusBarTopPadding + statusBarTopExtraPadding
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFF1F1F1),
                                Color(0x00F1F1F1)
                            )
                        )
                    )
                    .align(Alignment.TopCenter)
            )

            HomeButton(
                onClick = onHomeClick,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 16.dp + statusBarTopPadding + statusBarTopExtraPadding)
            )

            // Example: a 24dp inset in gesture mode gives 12+24+0+12 = 48dp of bottom padding.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        end = 16.dp,
                        bottom = 12.dp + navigationBarBottomPadding + navigationBarBottomExtraPadding + if (isGestureNavigationMode) 12.dp else 0.dp
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Example: a tap at 5000 is accepted, one at 5800 is ignored (800 is not > 1000),
                // and one at 6001 is accepted. Ignored taps do not move lastRequestTime.
                Button(
                    onClick = {
                        val currentTime = System.currentTimeMillis()

                        if (currentTime - lastRequestTime > 1000) {
                            lastRequestTime = currentTime
                            // onStartClick is handed to the permission state as its action rather
                            // than called directly here.
                            locationPermission.requestPermissionWithAction {
                                onStartClick()
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .defaultMinSize(minHeight = 56.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF212121)
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = "운동 시작",
                        color = Color.White
                    )
                }

                // Calls onGpsClick and turns auto-centering back on every time. A permission
                // request with no action is made only while permission is not granted.
                GpsButton(
                    onClick = {
                        onGpsClick()
                        isUserMovedFromCurrentLocation = true
                        if (!locationPermission.isGranted) {
                            locationPermission.requestPermissionWithAction(null)
                        }
                    }
                )
            }
        }
    }
}
