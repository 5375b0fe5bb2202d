package com.pelrerio.platform.ui.view.challenge

import android.content.Context

import androidx.compose.runtime.MutableState

import com.naver.maps.geometry.LatLng
import com.pelrerio.platform.manager.CurrentLocationHelper

import kotlinx.coroutines.delay

/**
 * Loops until the calling coroutine is cancelled, so it must run in a scope tied to the screen's
 * lifetime, such as a LaunchedEffect.
 */
suspend fun updateCurrentLocation(
    context: Context,
    currentLocation: MutableState<LatLng?>,
) {
    while (true) {
        // A null location leaves the last known value in place rather than clearing it.
        CurrentLocationHelper.getCurrentLocation(context) { location, _ ->
            location?.let {
                currentLocation.value =
                    LatLng(
                        it.latitude,
                        it.longitude,
                    )
            }
        }
        // Suspending here is what lets cancellation stop the loop; requests are about one second
        // apart.
        delay(1000L)
    }
}
