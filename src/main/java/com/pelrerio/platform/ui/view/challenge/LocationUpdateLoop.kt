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
) = context.locationUpdates(currentLocation.value) { currentLocation.value = it }

/**
 * Reports the device location about once a second, starting from the last known value, until the
 * calling coroutine is cancelled.
 */
suspend fun Context.locationUpdates(lastKnown: LatLng?, onUpdate: (LatLng) -> Unit) {
    lastKnown?.let(onUpdate)
    while (true) {
        // A null location leaves the last known value in place rather than clearing it.
        CurrentLocationHelper.getCurrentLocation(this) { location, _ ->
            location?.let {
                onUpdate(
                    LatLng(
                        it.latitude,
                        it.longitude,
                    )
                )
            }
        }
        // Suspending here is what lets cancellation stop the loop; requests are about one second
        // apart.
        delay(1000L)
    }
}
