/*
 * Stops compass updates by unregistering the sensor listener, then cancels any bearing animation
 * still running on the shared animator holder.
 */
package com.pelrerio.platform.ui.map

import android.animation.ValueAnimator
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class SensorDisposable(
    private val sensorManager: SensorManager,
    private val listener: CompassSensorListener,
    private val bearingAnimator: Ref.ObjectRef<ValueAnimator?>
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
        bearingAnimator.element?.cancel()
    }
}
