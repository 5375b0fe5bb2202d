/*
 * Turns rotation-vector sensor events into a smoothed compass bearing, then animates the map's
 * location overlay toward it, and also the camera when auto-centering is on. For each event it
 * builds a rotation matrix, remaps it for steep tilt and for display rotation, low-pass filters
 * the azimuth, and ignores changes smaller than the deadzone. The bearing on display and the
 * running animator are kept in Ref holders shared with the caller. SensorDisposable cancels that
 * same animator.
 */
package com.pelrerio.platform.ui.map

import android.animation.ValueAnimator
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.compose.runtime.State
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.CameraUpdateParams
import com.naver.maps.map.NaverMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class CompassSensorListener(
    private val windowManager: WindowManager,
    private val currentDisplayBearing: Ref.FloatRef,
    private val bearingAnimator: Ref.ObjectRef<ValueAnimator?>,
    private val map: NaverMap,
    private val currentIsAutoCenter: State<Boolean>,
    private val currentUserLocation: State<LatLng?>
) : SensorEventListener {
    /**
     * Bearing of the last animation target; the deadzone compares new values against this, not
     * against the raw reading.
     */
    private var lastAppliedBearing: Float = 0f
    /**
     * Filter state is stored unwrapped, so between events it can fall below 0 or rise above 360,
     * for example 362.
     */
    private var lastBearing = 0f
    /**
     * Weight kept from the previous bearing, so each reading moves the filter by 20 percent.
     */
    private val ALPHA = 0.8f
    private val DEADZONE = 5f

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            // 회전 행렬을 사용하여 매핑 (Remapping)
            val rotationMatrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            
            // 피치(Pitch) 추출 (기울기 감지용)
            val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
            
            val remappedMatrix = FloatArray(9)
            // 45도 이상 기울었고 화면이 아래쪽을 향할 때
            if (kotlin.math.abs(pitch) >= 45f && rotationMatrix[8] <= 0f) {
                // 좌표계 축을 변환 (X, -Z)
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, 0x83, remappedMatrix)
            } else {
                System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9)
            }
            
            // 화면 회전 대응
            val rotation = windowManager.defaultDisplay.rotation
            val finalMatrix = FloatArray(9)
            when (rotation) {
                Surface.ROTATION_90 -> SensorManager.remapCoordinateSystem(remappedMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, finalMatrix)
                Surface.ROTATION_180 -> SensorManager.remapCoordinateSystem(remappedMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, finalMatrix)
                Surface.ROTATION_270 -> SensorManager.remapCoordinateSystem(remappedMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, finalMatrix)
                else -> System.arraycopy(remappedMatrix, 0, finalMatrix, 0, 9)
            }
            
            // Reuses the orientation array, overwriting the pitch that was read earlier from the
            // matrix before remapping.
            SensorManager.getOrientation(finalMatrix, orientation)
            val azimuthInRadians = orientation[0]
            val azimuthInDegrees = Math.toDegrees(azimuthInRadians.toDouble()).toFloat()
            // getOrientation gives azimuth in the range -180 to 180, so this maps it into 0 to
            // 360; for example -90 becomes 270.
            val currentReading = (azimuthInDegrees + 360) % 360

            // --- Low-pass filter ---
            var previousBearing = lastBearing
            // Shifts the previous value by a full turn so the blend takes the short way round:
            // previous 350 and reading 10 give -10, then -10*0.8 + 10*0.2 = -6, which wraps to
            // 354.
            if (currentReading - previousBearing > 180) previousBearing += 360
            else if (previousBearing - currentReading > 180) previousBearing -= 360
            lastBearing = previousBearing * ALPHA + (1 - ALPHA) * currentReading
            val filteredBearing = (lastBearing + 360) % 360

            // --- Deadzone filter ---
            val delta = abs(filteredBearing - lastAppliedBearing)
            // Angular distance across the 0/360 seam: 354 against 0 gives 6, which passes the
            // 5-degree deadzone.
            val shortestDelta = if (delta > 180) 360 - delta else delta

            if (shortestDelta >= DEADZONE) {
                val target = filteredBearing
                lastAppliedBearing = target

                val current = currentDisplayBearing.element
                var endAngle = target
                // Makes the same short-way choice for the animation: going from 2 to a target of
                // 354, the end becomes -6, an 8-degree sweep instead of 352.
                if (endAngle - current > 180) endAngle -= 360
                else if (endAngle - current < -180) endAngle += 360

                // Only one animator may run at a time; otherwise two of them would take turns
                // writing the shared display bearing.
                bearingAnimator.element?.cancel()
                bearingAnimator.element = ValueAnimator.ofFloat(current, endAngle).apply {
                    duration = 300
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        // Wraps the unwrapped animated value back into the 0 to 360 range before
                        // it reaches the overlay.
                        currentDisplayBearing.element = ((it.animatedValue as Float + 360) % 360)
                        map.locationOverlay.bearing = currentDisplayBearing.element
                        // This is read on every frame, so switching auto-center on or off starts
                        // or stops camera rotation partway through an animation.
                        if (currentIsAutoCenter.value) {
                            val cameraUpdateParams = CameraUpdateParams()
                                .rotateTo(currentDisplayBearing.element)
                            // When no location is known, the camera only rotates in place.
                            currentUserLocation.value?.let { cameraUpdateParams.scrollTo(it) }
                            map.moveCamera(CameraUpdate.withParams(cameraUpdateParams))
                        }
                    }
                    start()
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
