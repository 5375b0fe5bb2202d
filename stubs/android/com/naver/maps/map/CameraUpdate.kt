// Stand-in for the Naver Maps SDK (a map renderer no registry here serves): camera moves.
package com.naver.maps.map

import com.naver.maps.geometry.LatLng

class CameraUpdateParams {
    internal var target: LatLng? = null
    internal var zoom: Double? = null
    internal var bearing: Double? = null

    fun scrollTo(target: LatLng): CameraUpdateParams = apply { this.target = target }
    fun zoomTo(zoom: Double): CameraUpdateParams = apply { this.zoom = zoom }
    fun rotateTo(bearing: Float): CameraUpdateParams = apply { this.bearing = bearing.toDouble() }
}

class CameraUpdate private constructor(private val params: CameraUpdateParams) {
    var reason: Int = NaverMap.REASON_DEVELOPER
        private set

    fun reason(reason: Int): CameraUpdate = apply { this.reason = reason }

    /**
     * Zoom is not clamped to a minimum and maximum here, unlike the real map.
     */
    internal fun applyTo(position: CameraPosition) = position.copy(
        target = params.target ?: position.target,
        zoom = params.zoom ?: position.zoom,
        bearing = params.bearing ?: position.bearing
    )

    companion object {
        fun scrollTo(target: LatLng) = CameraUpdate(CameraUpdateParams().scrollTo(target))
        fun zoomTo(zoom: Double) = CameraUpdate(CameraUpdateParams().zoomTo(zoom))
        fun scrollAndZoomTo(target: LatLng, zoom: Double) = CameraUpdate(CameraUpdateParams().scrollTo(target).zoomTo(zoom))
        fun withParams(params: CameraUpdateParams) = CameraUpdate(params)
    }
}
