/*
 * Removes the given camera change listener from the map when the Compose effect that returned this
 * object is disposed.
 */
package com.pelrerio.platform.ui.map

import androidx.compose.runtime.DisposableEffectResult
import com.naver.maps.map.NaverMap

class CameraListenerDisposable(
    private val map: NaverMap,
    private val listener: NaverMap.OnCameraChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        map.removeOnCameraChangeListener(listener)
    }
}
