/*
 * Tears down the effect for a map path: stops lifecycle callbacks, removes the path overlay from
 * the map and clears its state, then hides the map view.
 */
package com.pelrerio.platform.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.naver.maps.map.MapView
import com.naver.maps.map.overlay.MultipartPathOverlay

class MultipartPathDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val overlayState: MutableState<MultipartPathOverlay?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The overlay must be detached first, because once the state is set to null there is no
        // handle left to remove it.
        overlayState.value?.map = null
        overlayState.value = null
        mapView.visibility = android.view.View.GONE
    }
}
