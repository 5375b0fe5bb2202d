package com.pelrerio.platform.ui.map

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.WindowManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bumptech.glide.Glide
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.MapView
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.MultipartPathOverlay
import com.naver.maps.map.overlay.Overlay
import com.naver.maps.map.overlay.OverlayImage
import com.pelrerio.platform.manager.GroupExerciseDataManager
import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import com.pelrerio.platform.model.groupexercise.MessageType
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.launch
import com.naver.maps.map.NaverMap as NaverMapObject

private const val PROFILE_SIZE_DP = 40
private const val MARKER_SIZE_DP = 36

/**
 * 네이버 지도: 내 위치(프로필 아이콘, 나침반 방향), 따라가기 카메라, 이동 경로,
 * 그룹 운동 참가자와 커뮤니케이션 마커를 그린다.
 *
 * @param isAutoCenter 내 위치를 따라가는 중인지; 사용자가 지도를 움직이면 onAutoCenterChange(false)
 * @param canLongPress 마커를 길게 눌러 삭제할 수 있는지 (내 마커는 항상 가능)
 * @param bottomInset 지도 아래를 가리는 영역(px); 카메라 중심을 그 위로 올린다
 */
@Composable
fun NaverMap(
    modifier: Modifier = Modifier,
    profileImageUrl: String? = null,
    currentLocation: LatLng? = null,
    targetZoom: Float? = null,
    pathCoords: List<LatLng> = emptyList(),
    pathColors: List<Color> = emptyList(),
    participantLocations: List<GroupExerciseDataManager.GroupExerciseLocation> = emptyList(),
    markers: List<CommunicationMarker> = emptyList(),
    onMapUpdate: () -> Unit = {},
    onMapItemTap: (CommunicationMarker, Double, Double) -> Unit = { _, _, _ -> },
    onMapItemLongPress: (String) -> Unit = {},
    canLongPress: Boolean = false,
    memberNo: String? = null,
    selectedStatus: MessageType? = null,
    isAutoCenter: Boolean = true,
    onAutoCenterChange: (Boolean) -> Unit = {},
    onMapReady: (NaverMapObject) -> Unit = {},
    bottomInset: Int = 0,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = context.resources.displayMetrics.density
    val scope = rememberCoroutineScope()
    val mapView = remember { MapView(context) }
    var map by remember { mutableStateOf<NaverMapObject?>(null) }
    val pathOverlay = remember { mutableStateOf<MultipartPathOverlay?>(null) }
    val currentIsAutoCenter = rememberUpdatedState(isAutoCenter)
    val currentUserLocation = rememberUpdatedState(currentLocation)
    val currentOnMapUpdate by rememberUpdatedState(onMapUpdate)
    val currentOnAutoCenterChange by rememberUpdatedState(onAutoCenterChange)
    val currentOnMapItemTap by rememberUpdatedState(onMapItemTap)
    val currentOnMapItemLongPress by rememberUpdatedState(onMapItemLongPress)

    val participantMarkers = remember { mutableMapOf<String, Marker>() }
    val commMarkerOverlays = remember { mutableMapOf<String, Pair<CommunicationMarker, Marker>>() }
    val profileBitmapCache = remember { mutableMapOf<String, Bitmap>() }
    val appliedMessageTypes = remember { mutableMapOf<String, String?>() }
    val requestedProfiles = remember { mutableSetOf<String>() }
    val myProfileBitmap = remember { mutableStateOf<Bitmap?>(null) }

    // MapView는 화면 생명주기를 따른다
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(null)
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MultipartPathDisposable(lifecycleOwner, observer, mapView, pathOverlay)
    }
    DisposableEffect(Unit) { ParticipantMarkerDisposable(participantMarkers, commMarkerOverlays) }

    // 사용자가 지도를 움직이면 따라가기를 멈춘다
    DisposableEffect(map) {
        val m = map ?: return@DisposableEffect EmptyCameraDisposable()
        val listener = NaverMapObject.OnCameraChangeListener { reason, _ ->
            if (reason == NaverMapObject.REASON_GESTURE) {
                currentOnAutoCenterChange(false)
                currentOnMapUpdate()
            }
        }
        m.addOnCameraChangeListener(listener)
        CameraListenerDisposable(m, listener)
    }

    // 나침반 방향으로 내 위치 아이콘(따라가기 중엔 카메라도) 회전
    DisposableEffect(map) {
        val m = map
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (m == null || sensor == null) return@DisposableEffect EmptySensorDisposable()
        val bearingAnimator = Ref.ObjectRef<ValueAnimator?>()
        val listener = CompassSensorListener(
            context.getSystemService(WindowManager::class.java), Ref.FloatRef(), bearingAnimator,
            m, currentIsAutoCenter, currentUserLocation
        )
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        SensorDisposable(sensorManager, listener, bearingAnimator)
    }

    LaunchedEffect(map, bottomInset) {
        map?.setContentPadding(0, 0, 0, bottomInset)
    }

    // 내 위치와 따라가기 카메라
    LaunchedEffect(map, currentLocation, isAutoCenter, targetZoom) {
        val m = map ?: return@LaunchedEffect
        val location = currentLocation ?: return@LaunchedEffect
        m.locationOverlay.position = location
        if (isAutoCenter) {
            val update = targetZoom?.let { CameraUpdate.scrollAndZoomTo(location, it.toDouble()) }
                ?: CameraUpdate.scrollTo(location)
            m.moveCamera(update.reason(NaverMapObject.REASON_LOCATION))
        }
    }

    // 내 프로필 아이콘 (상태 배지 포함)
    LaunchedEffect(map, profileImageUrl, selectedStatus) {
        val m = map ?: return@LaunchedEffect
        val size = (PROFILE_SIZE_DP * density).toInt()
        if (profileImageUrl.isNullOrEmpty()) {
            m.locationOverlay.icon = getDefaultProfileIcon(context, size, size)
        } else {
            Glide.with(context).asBitmap().load(profileImageUrl)
                .into(LocationProfileTarget(size, selectedStatus, context, m, myProfileBitmap, size))
        }
    }

    // 이동 경로 (구간마다 페이스 색)
    LaunchedEffect(map, pathCoords, pathColors) {
        val m = map ?: return@LaunchedEffect
        if (pathCoords.size < 2) {
            pathOverlay.value?.remove()
            pathOverlay.value = null
            return@LaunchedEffect
        }
        val overlay = pathOverlay.value ?: MultipartPathOverlay().also { pathOverlay.value = it }
        overlay.coordParts = pathCoords.zipWithNext { a, b -> listOf(a, b) }
        overlay.colorParts = (1 until pathCoords.size).map { i ->
            val color = (pathColors.getOrNull(i) ?: Color(0xFF72D545)).toArgb()
            MultipartPathOverlay.ColorPart(color, android.graphics.Color.WHITE, color, android.graphics.Color.WHITE)
        }
        overlay.width = (6 * density).toInt()
        overlay.outlineWidth = (1 * density).toInt()
        overlay.map = m
    }

    // 다른 참가자 마커
    LaunchedEffect(map, participantLocations) {
        val m = map ?: return@LaunchedEffect
        val markerSize = (PROFILE_SIZE_DP * density).toInt()
        val present = participantLocations.map { it.memberNo }.toSet()
        (participantMarkers.keys - present).forEach {
            participantMarkers.remove(it)?.remove()
            appliedMessageTypes.remove(it)
        }
        participantLocations.forEach { participant ->
            val marker = participantMarkers.getOrPut(participant.memberNo) {
                Marker().apply {
                    width = markerSize
                    height = markerSize
                    icon = getDefaultProfileIcon(context, markerSize, markerSize)
                    this.map = m
                }
            }
            marker.position = LatLng(participant.latitude, participant.longitude)
            val cached = profileBitmapCache[participant.memberNo]
            val badge = participant.messageType
            if (cached != null && (!appliedMessageTypes.containsKey(participant.memberNo) || appliedMessageTypes[participant.memberNo] != badge?.value)) {
                marker.icon = OverlayImage.fromBitmap(badge?.let { createProfileWithStatusBadge(context, cached, it) } ?: cached)
                appliedMessageTypes[participant.memberNo] = badge?.value
            } else if (cached == null && !participant.profileImageUrl.isNullOrEmpty() && requestedProfiles.add(participant.memberNo)) {
                Glide.with(context).asBitmap().load(participant.profileImageUrl)
                    .into(ProfileMarkerTarget(markerSize, context, profileBitmapCache, participant, marker, appliedMessageTypes))
            }
        }
    }

    // 커뮤니케이션 마커
    LaunchedEffect(map, markers) {
        val m = map ?: return@LaunchedEffect
        val size = (MARKER_SIZE_DP * density).toInt()
        val ids = markers.map { it.markerId }.toSet()
        (commMarkerOverlays.keys - ids).forEach { commMarkerOverlays.remove(it)?.second?.remove() }
        markers.forEach { communication ->
            val overlay = commMarkerOverlays[communication.markerId]?.second ?: Marker().apply {
                width = size
                height = size
                icon = MessageType.fromValue(communication.markerType)?.let { type ->
                    runCatching { context.assets.open(type.icon).use { OverlayImage.fromBitmap(BitmapFactory.decodeStream(it)) } }.getOrNull()
                }
                this.map = m
            }
            overlay.position = LatLng(communication.latitude, communication.longitude)
            overlay.onClickListener = Overlay.OnClickListener {
                currentOnMapItemTap(communication, communication.latitude, communication.longitude)
                true
            }
            commMarkerOverlays[communication.markerId] = communication to overlay
        }
    }

    // 마커 탭 / 길게 눌러 삭제
    val isLongPressed = remember { mutableStateOf(false) }
    val draggingMarkerId = remember { mutableStateOf<String?>(null) }
    val selectedMarkerForDelete = remember { mutableStateOf<String?>(null) }
    val originalMarkerWidth = remember { mutableIntStateOf(0) }
    val originalMarkerHeight = remember { mutableIntStateOf(0) }
    val markerGestures = Modifier.pointerInput(map, canLongPress, memberNo) {
        val m = map ?: return@pointerInput
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val hit = commMarkerOverlays.entries.firstOrNull { (_, pair) ->
                val point = m.projection.toScreenLocation(pair.second.position)
                abs(point.x - down.position.x) <= pair.second.width / 2f &&
                    point.y - down.position.y in 0f..pair.second.height.toFloat()
            } ?: return@awaitEachGesture
            val (communication, marker) = hit.value
            draggingMarkerId.value = hit.key
            val deletable = canLongPress || communication.memberNo == memberNo
            val hold = if (deletable) scope.launch {
                startDragAfterDelay(
                    m, commMarkerOverlays, isLongPressed, draggingMarkerId, selectedMarkerForDelete,
                    originalMarkerWidth, originalMarkerHeight
                )
            } else null
            val up = waitForUpOrCancellation()
            hold?.cancel()
            if (isLongPressed.value) {
                marker.width = originalMarkerWidth.intValue
                marker.height = originalMarkerHeight.intValue
                m.uiSettings.isScrollGesturesEnabled = true
                selectedMarkerForDelete.value?.let { currentOnMapItemLongPress(it) }
            } else if (up != null) {
                marker.performClick()
            }
            isLongPressed.value = false
            draggingMarkerId.value = null
            selectedMarkerForDelete.value = null
        }
    }

    AndroidView(
        factory = {
            mapView.apply {
                getMapAsync { ready ->
                    ready.locationOverlay.isVisible = true
                    map = ready
                    onMapReady(ready)
                }
            }
        },
        modifier = modifier.then(markerGestures)
    )
}
