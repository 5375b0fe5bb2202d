package com.pelrerio.platform.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.Marker
import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import kotlinx.coroutines.delay

/**
 * After a 500 ms hold, marks the press as a long press, selects the dragged marker for deletion,
 * locks map scrolling and enlarges the marker by 50%.
 */
suspend fun startDragAfterDelay(
    map: NaverMap,
    commMarkerOverlays: MutableMap<String, Pair<CommunicationMarker, Marker>>, // 커뮤니케이션 마커들
    isLongPressed: MutableState<Boolean>, // 롱프레스 상태 저장
    draggingMarkerId: MutableState<String?>, // 드래그 중인 마커 ID
    selectedMarkerForDelete: MutableState<String?>, // 삭제용 마커 선택 상태
    originalMarkerWidth: MutableIntState, // 원래 마커 너비 저장
    originalMarkerHeight: MutableIntState, // 원래 마커 높이 저장
) {
    // If the coroutine is cancelled during this wait, none of the later state changes happen.
    delay(500L)
    isLongPressed.value = true
    selectedMarkerForDelete.value = draggingMarkerId.value

    // Scrolling stays disabled until the caller re-enables it when the drag ends.
    map.uiSettings.isScrollGesturesEnabled = false

    // When the id is null or not in the map, only the flags above change and no size is saved.
    commMarkerOverlays[draggingMarkerId.value]?.let { (_, marker) ->
        // 원래 크기 저장 후 50% 확대
        originalMarkerWidth.intValue = marker.width
        originalMarkerHeight.intValue = marker.height
        // Example: a 40x40 marker becomes 60x60; the saved size allows it to be restored later.
        marker.width = (marker.width * 1.5f).toInt()
        marker.height = (marker.height * 1.5f).toInt()
    }
}
