/*
 * Removes the mission and geofence circle overlays from the map when the enclosing disposable
 * effect is disposed.
 */
package com.pelrerio.platform.ui.view.challenge

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.naver.maps.map.overlay.CircleOverlay
import com.pelrerio.platform.ui.map.remove

class CircleDisposer(
    private val missionCircle: MutableState<CircleOverlay?>,
    private val geofenceCircle: MutableState<CircleOverlay?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads each state at dispose time, so the latest circle is removed; a null state is
        // skipped.
        missionCircle.value?.remove()
        geofenceCircle.value?.remove()
    }
}
