/*
 * Shows a full-screen map with the day's mission circle and a 25 m circle around the home point,
 * and enables the start button only while the device is within 25 m of that point. Location
 * updates, collected while permission is granted and the screen is resumed, are written into
 * currentLocation, which feeds both the map marker and the isInGeofence check. isInGeofence gates
 * the button and shows a toast whenever it is false. The map object arrives through onMapReady;
 * effects keyed on it shift the logo clear of the button bar and draw the two overlays, which are
 * removed when the screen leaves composition. MissionInfoSection and MissionItem render the
 * mission number and its two descriptions above the map.
 */
package com.pelrerio.platform.ui.view.challenge

import android.location.Location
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.overlay.CircleOverlay
import com.pelrerio.platform.R
import com.pelrerio.platform.manager.MemberManager
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResult
import com.pelrerio.platform.ui.components.GpsButton
import com.pelrerio.platform.ui.components.HeaderBar
import com.pelrerio.platform.ui.components.SystemBarEffect
import com.pelrerio.platform.ui.components.ToastBarPosition
import com.pelrerio.platform.ui.components.ToastData
import com.pelrerio.platform.ui.components.globalToastState
import com.pelrerio.platform.ui.components.rememberLocationPermissionState
import com.pelrerio.platform.ui.map.NaverMap
import com.pelrerio.platform.ui.map.drawCircle
import com.pelrerio.platform.ui.map.remove
import com.pelrerio.platform.ui.theme.pretendard

/**
 * lng only seeds the tracked location on first composition, and onGpsClick runs before
 * auto-centering is switched back on.
 */
@Composable
fun StartLocationScreen(
    result: GpsTodayResult? = null,
    lng: LatLng? = null,
    onStartClick: () -> Unit = {},
    onGpsClick: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    SystemBarEffect(
        statusBarIconDark = true,
        navigationBarIconDark = true
    )
    // Stays null until the map calls onMapReady; the effects keyed on it do nothing until then and
    // run again once it is set.
    var naverMapObject by remember { mutableStateOf<com.naver.maps.map.NaverMap?>(null) }
    // Starts true; the map can clear it through onAutoCenterChange, and only the GPS button sets
    // it back.
    var isTracking by remember { mutableStateOf(true) }

    // Both overlays are kept in state so a redraw or dispose can remove the ones already on the
    // map.
    var missionCircle by remember { mutableStateOf<CircleOverlay?>(null) }
    var geofenceCircle by remember { mutableStateOf<CircleOverlay?>(null) }

    // Unkeyed remember, so later changes to lng do not reset the tracked location; only the
    // location callback updates it.
    var currentLocation by remember { mutableStateOf(lng) }
    // The user must be within 25 m of the home point to start
    val isInGeofence = remember(currentLocation, result) {
        // With no mission data or no fix yet, the start button stays disabled.
        if (result == null || currentLocation == null) {
            false
        } else if (result.homeLatitude == 0.0 && result.homeLongitude == 0.0) {
            // A home point of exactly 0.0/0.0 is treated as no home point, so starting stays
            // disabled.
            false
        } else {
            // distanceBetween writes the distance in meters into index 0; a one-element array is
            // enough when bearings are not needed.
            val results = FloatArray(1)

            Location.distanceBetween(
                result.homeLatitude,
                result.homeLongitude,
                currentLocation!!.latitude,
                currentLocation!!.longitude,
                results
            )
            // Inclusive bound: a distance of 25.0 m passes, 25.1 m does not.
            results[0] <= 25.0f
        }
    }

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val density = LocalDensity.current

    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBarHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val locationPermission = rememberLocationPermissionState()

    val userProfileUrl by MemberManager.userProfileUrl.collectAsState()

    // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it when
    // it drops below, so updates are collected only while the screen is resumed; a permission
    // change restarts the effect.
    LaunchedEffect(locationPermission.isGranted, lifecycleOwner) {
        if (locationPermission.isGranted) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                context.locationUpdates(currentLocation) { location ->
                    currentLocation = location
                }
            }
        }
    }

    // Also runs on first composition, so the toast appears at once while no fix exists, and again
    // each time the user leaves the 25 m area.
    LaunchedEffect(isInGeofence) {
        if (!isInGeofence) {
            globalToastState.show(
                ToastData(
                    "파란색 원 안으로 들어와야 챌린지 시작이 가능해요",
                    ToastBarPosition.Top
                )
            )
        }
    }

    // Keep the map logo above the bottom button bar
    LaunchedEffect(naverMapObject) {
        // Reads the current margins and adds only to the bottom one; this runs once per map
        // object, so the offset does not pile up across recompositions.
        naverMapObject?.uiSettings?.let { uiSetting ->
            val logoMargin = uiSetting.logoMargin

            // Mirrors the bottom bar: 56 dp button plus 10 dp top and bottom padding plus the
            // navigation bar, e.g. 76 + 24 = 100 dp, or 300 px at density 3.
            val btnBarHeightDp = 56.dp + 10.dp + 10.dp + navigationBarHeight
            val globalBarHeightPx = density.run { btnBarHeightDp.roundToPx() }

            uiSetting.setLogoMargin(
                logoMargin[0],
                logoMargin[1],
                logoMargin[2],
                logoMargin[3] + globalBarHeightPx
            )
        }
    }

    // Reruns when either the map or the mission data changes, so a new result redraws both
    // circles.
    LaunchedEffect(naverMapObject, result) {
        val naverMap = naverMapObject ?: return@LaunchedEffect
        val todayMission = result ?: return@LaunchedEffect

        if (todayMission.homeLatitude == 0.0 && todayMission.homeLongitude == 0.0) return@LaunchedEffect

        val centerLatLng = LatLng(todayMission.homeLatitude, todayMission.homeLongitude)

        // Removing the old overlays first keeps a rerun from leaving duplicate circles on the map.
        missionCircle?.remove()
        geofenceCircle?.remove()

        // The mission circle's radius comes from mission2Value and has no outline.
        missionCircle = naverMap.drawCircle(
            center = centerLatLng,
            radius = todayMission.mission2Value.toDouble(),
            color = Color(0x26EA5514),
            outlineColor = Color.Transparent,
            outlineWidth = 0
        )

        // This radius must match the 25.0f threshold in isInGeofence, or the drawn area and the
        // enabled state will disagree.
        geofenceCircle = naverMap.drawCircle(
            center = centerLatLng,
            radius = 25.0,
            color = Color(0x33A3C4F5),
            outlineColor = Color(0xFFA3C4F5),
            outlineWidth = 3
        )

        // Scrolls to the home point without changing the zoom.
        val cameraUpdate = CameraUpdate.scrollTo(centerLatLng)
        naverMap.moveCamera(cameraUpdate)
    }

    // Keyed on Unit so it is set up once; onDispose reads the latest overlay state, so it removes
    // whatever circles are drawn at that moment.
    DisposableEffect(Unit) {
        onDispose {
            missionCircle?.remove()
            geofenceCircle?.remove()
        }
    }

    // Layers are stacked: the map fills the screen, and the header and the column are drawn over
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF1F1F1))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            NaverMap(
                modifier = Modifier.fillMaxSize(),
                profileImageUrl = userProfileUrl,
                currentLocation = currentLocation,
                isAutoCenter = isTracking,
                onAutoCenterChange = { isTracking = it },
                onMapReady = { naverMapObject = it })
        }

        HeaderBar(
            title = "",
            onBackClick = onBack
        )

        // The top padding puts the content below the status bar plus 56 dp for the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusBarHeight + 56.dp)
        ) {
            // The mission section is left out until mission data exists, and the map area grows to
            // fill the space.
            if (result != null) {
                MissionInfoSection(
                    result = result
                )
            }

            // Takes all height between the mission info and the button bar, leaving the map
            // visible through it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Fades from the info section's background into the map so the edge is not hard.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFFF1F1F1),
                                    Color.Transparent,
                                )
                            )
                        )
                )

                // Besides calling onGpsClick, it switches auto-centering back on after the user
                // has panned the map away.
                GpsButton(
                    onClick = {
                        onGpsClick()
                        isTracking = true
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 16.dp, end = 16.dp)
                )
            }

            // The bottom padding includes the navigation bar height, the same sum used for the
            // logo margin above.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp + navigationBarHeight)
            ) {
                // Enabled only while isInGeofence holds; otherwise the grey disabled colors are
                // shown and taps are ignored.
                Button(
                    onClick = onStartClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF212121),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFFE3E3E3),
                        disabledContentColor = Color(0xFF909090)
                    ),
                    enabled = isInGeofence
                ) {
                    Text(
                        text = "챌린지 시작하기",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = pretendard,
                        lineHeight = 26.6.sp,
                        style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.25f),
                                offset = Offset(0f, 4f),
                                blurRadius = 4f
                            )
                        )
                    )
                }
            }
        }
    }
}

/**
 * Shows the mission number and both mission descriptions on the same background as the screen so
 * it blends into the gradient below.
 */
@Composable
private fun MissionInfoSection(
    result: GpsTodayResult
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF1F1F1))
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_mission_mark),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )

            Text(
                text = "MISSION ${result.missionOrder}",
                fontFamily = pretendard,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.6.sp,
                color = Color(0xFF909090),
            )
        }

        Column(
            modifier = Modifier
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null description is shown as empty text rather than hiding the row.
            MissionItem(
                order = "1",
                description = result.mission1Description ?: ""
            )

            MissionItem(
                order = "2",
                description = result.mission2Description ?: ""
            )
        }
    }
}

/**
 * One numbered row: a 22 dp grey circle holding the order label, followed by the description text.
 */
@Composable
private fun MissionItem(
    order: String,
    description: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(
                    color = Color(0xFFE3E3E3),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = order,
                fontFamily = pretendard,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = Color.Black
            )
        }

        Text(
            text = description,
            fontFamily = pretendard,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = Color.Black
        )
    }
}
