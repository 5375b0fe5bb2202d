// Stand-in for the Naver Maps SDK (a map renderer no registry here serves): a plain view that
// draws no map; it hands its NaverMap to getMapAsync once created.
package com.naver.maps.map

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(naverMap: NaverMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = NaverMap()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.viewportWidth = w
        map.viewportHeight = h
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    /**
     * Empty here; the real view needs these lifecycle calls.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
}
