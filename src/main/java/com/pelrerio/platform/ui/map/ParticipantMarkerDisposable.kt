/*
 * Removes every participant marker and communication marker from the map and empties both maps, so
 * a later effect starts with no overlays.
 */
package com.pelrerio.platform.ui.map

import androidx.compose.runtime.DisposableEffectResult
import com.naver.maps.map.overlay.Marker
import com.pelrerio.platform.model.groupexercise.CommunicationMarker
import kotlin.Pair

class ParticipantMarkerDisposable(
    private val participantMarkers: MutableMap<String, Marker>,
    private val commMarkerOverlays: MutableMap<String, Pair<CommunicationMarker, Marker>>
) : DisposableEffectResult {
    override fun dispose() {
        // Each marker is detached before the map is cleared; otherwise it would stay on the map
        // with no reference left to reach it.
        participantMarkers.values.forEach { it.map = null }
        participantMarkers.clear()
        commMarkerOverlays.values.forEach { (_, marker) -> marker.map = null }
        commMarkerOverlays.clear()
    }
}
