// Stand-in for the Naver Maps SDK (a map renderer no registry here serves): overlays keep their
// properties and the map they are on; nothing is drawn.
package com.naver.maps.map.overlay

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap

class OverlayImage private constructor(val bitmap: Bitmap?, @DrawableRes val resourceId: Int) {
    companion object {
        fun fromBitmap(bitmap: Bitmap) = OverlayImage(bitmap, 0)
        fun fromResource(@DrawableRes resourceId: Int) = OverlayImage(null, resourceId)
    }
}

abstract class Overlay {
    fun interface OnClickListener {
        fun onClick(overlay: Overlay): Boolean
    }

    var map: NaverMap? = null
        set(value) {
            field?.detach(this)
            field = value
            value?.attach(this)
        }
    var zIndex: Int = 0
    var isVisible: Boolean = true
    var tag: Any? = null
    var onClickListener: OnClickListener? = null

    /** What a tap on this overlay does: the listener's answer, false without one. */
    fun performClick(): Boolean = onClickListener?.onClick(this) ?: false
}

class Marker : Overlay() {
    var position: LatLng = LatLng(0.0, 0.0)
    var icon: OverlayImage? = null
    var width: Int = 0
    var height: Int = 0
}

class CircleOverlay : Overlay() {
    var center: LatLng = LatLng(0.0, 0.0)
    var radius: Double = 0.0
    var color: Int = 0
    var outlineColor: Int = 0
    var outlineWidth: Int = 0
}

class MultipartPathOverlay : Overlay() {
    class ColorPart(val color: Int, val outlineColor: Int, val passedColor: Int, val passedOutlineColor: Int)

    /**
     * Sizes are not checked here; the real overlay rejects parts under two points and colour parts
     * that do not match.
     */
    var coordParts: List<List<LatLng>> = emptyList()
    var colorParts: List<ColorPart> = emptyList()
    var width: Int = 0
    var outlineWidth: Int = 0
}

class LocationOverlay internal constructor() {
    var position: LatLng = LatLng(0.0, 0.0)
    var bearing: Float = 0f
    var icon: OverlayImage? = null
    var isVisible: Boolean = false
}
