// Stand-in for the Naver Maps SDK (a map renderer no registry here serves): the map's state
// (camera, overlays, UI settings, location overlay) without any drawing.
package com.naver.maps.map

import android.graphics.PointF
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.overlay.LocationOverlay
import com.naver.maps.map.overlay.Overlay

data class CameraPosition(val target: LatLng, val zoom: Double, val tilt: Double = 0.0, val bearing: Double = 0.0)

class UiSettings internal constructor() {
    private val margin = IntArray(4)
    val logoMargin: IntArray get() = margin.copyOf()
    var logoGravity: Int = 0
    var isScrollGesturesEnabled = true
    var isZoomControlEnabled = true
    var isCompassEnabled = true
    var isScaleBarEnabled = true
    var isLocationButtonEnabled = false

    fun setLogoMargin(left: Int, top: Int, right: Int, bottom: Int) {
        margin[0] = left; margin[1] = top; margin[2] = right; margin[3] = bottom
    }
}

/** Coordinates to screen pixels (Web Mercator around the camera target, 256 px tiles). */
class Projection internal constructor(private val map: NaverMap) {
    private fun scale() = 256.0 * Math.pow(2.0, map.cameraPosition.zoom) / (2 * Math.PI)
    private fun x(lng: Double) = scale() * Math.toRadians(lng)
    private fun y(lat: Double) = scale() * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))

    /**
     * Ignores bearing and tilt, which the real projection takes into account.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val target = map.cameraPosition.target
        return PointF(
            ((map.viewportWidth + map.padding[0] - map.padding[2]) / 2.0 + x(latLng.longitude) - x(target.longitude)).toFloat(),
            ((map.viewportHeight + map.padding[1] - map.padding[3]) / 2.0 - (y(latLng.latitude) - y(target.latitude))).toFloat()
        )
    }
}

class NaverMap internal constructor() {
    fun interface OnCameraChangeListener {
        fun onCameraChange(reason: Int, animated: Boolean)
    }

    val uiSettings = UiSettings()
    val locationOverlay = LocationOverlay()
    val projection = Projection(this)
    internal var viewportWidth = 0
    internal var viewportHeight = 0
    internal val padding = IntArray(4)

    /** Insets that keep the camera target in the middle of the uncovered part of the view. */
    fun setContentPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom
    }
    var cameraPosition = CameraPosition(LatLng(37.5666102, 126.9783881), 14.0)
        private set

    /** The overlays now on this map, in the order they were added. */
    val overlays: List<Overlay> get() = attached.toList()
    private val attached = mutableListOf<Overlay>()
    private val cameraListeners = mutableListOf<OnCameraChangeListener>()

    internal fun attach(overlay: Overlay) { if (overlay !in attached) attached += overlay }
    internal fun detach(overlay: Overlay) { attached -= overlay }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        // Always reports animated as false, since this stub has no camera animation.
        cameraListeners.toList().forEach { it.onCameraChange(update.reason, false) }
    }

    fun addOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners += listener }
    fun removeOnCameraChangeListener(listener: OnCameraChangeListener) { cameraListeners -= listener }

    companion object {
        const val REASON_DEVELOPER = 0
        const val REASON_GESTURE = -1
        const val REASON_CONTROL = -2
        const val REASON_LOCATION = -3
    }
}
