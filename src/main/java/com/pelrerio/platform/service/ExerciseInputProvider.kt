/*
 * Merges three input sources into one shared flow of ExerciseInput events: a once-per-second
 * timing pulse, fused location fixes, and compass headings built from accelerometer and
 * magnetometer readings. postAction emits the requested action first, then starts the pulse on
 * START or RESUME and stops it on PAUSE. Location tracking and the compass are started and stopped
 * separately by the caller. Every event is emitted from a coroutine launched on the supplied
 * scope.
 */
package com.pelrerio.platform.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 운동 관련 입력을 제공하는 클래스.
 * 정밀 맥박, GPS 위치 추적 및 나침반 센서 데이터를 [ExerciseInput]으로 변환하여 전달.
 */
class ExerciseInputProvider(
    private val context: Context,
    private val scope: CoroutineScope
) : SensorEventListener {

    /**
     * There is no replay, so a collector that subscribes late misses earlier events. Up to 64
     * events are buffered for slow collectors before emit suspends.
     */
    private val _inputs = MutableSharedFlow<ExerciseInput>(extraBufferCapacity = 64)
    val inputs: SharedFlow<ExerciseInput> = _inputs.asSharedFlow()

    // GPS 및 나침반 셋업
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * getDefaultSensor returns null on devices without that sensor, and startCompass then skips
     * it.
     */
    private val magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Non-null only while location updates are requested; stopLocationTracking uses it to know
     * whether there is anything to remove.
     */
    private var locationCallback: LocationCallback? = null

    private var pulseJob: Job? = null
    // 정밀 맥박 계산을 위한 내부 상태값
    private var lastTickTime: Long = 0

    /**
     * The action is emitted before the pulse changes, so collectors see START before its first
     * Tick. Any other action is only emitted.
     */
    fun postAction(action: ExerciseAction, extra: Any? = null) {
        scope.launch {
            _inputs.emit(ExerciseInput.ActionRequested(action, extra))
            when (action) {
                ExerciseAction.START, ExerciseAction.RESUME -> {
                    startPulse()
                }
                ExerciseAction.PAUSE -> {
                    stopPulse()
                }
            }
        }
    }

    // GPS 위치 추적 시작
    @SuppressLint("MissingPermission")
    fun startLocationTracking(intervalMs: Long = 5000L) {
        // Without fine location permission the method returns silently and nothing is requested.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // Removes any earlier callback so that repeated calls do not leave two callbacks
        // registered.
        stopLocationTracking() // 중복 방지

        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateDistanceMeters(0f) // 미세한 변동에도 즉각 반응
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest fix in each result is forwarded, and a result with no location
                // is skipped.
                result.lastLocation?.let { location ->
                    scope.launch {
                        _inputs.emit(ExerciseInput.LocationUpdate(location))
                    }
                }
            }
        }

        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
            Timber.tag("[Exercise]").d("[InputProvider] GPS 추적 시작 (간격: ${intervalMs}ms)")
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[InputProvider] GPS 추적 실패: ${e.message}")
        }
    }

    fun stopLocationTracking() {
        locationCallback?.let {
            // Removal runs in the background, but the field is cleared at once, so a following
            // start can register a new callback right away.
            scope.launch(Dispatchers.IO) {
                try {
                    fusedLocationClient.removeLocationUpdates(it)
                } catch (e: Exception) {
                    Timber.tag("[Exercise]").d("[InputProvider] GPS 추적 중지 예외: ${e.message}")
                }
            }
            locationCallback = null
            Timber.tag("[Exercise]").d("[InputProvider] GPS 추적 중지")
        }
    }

    // 나침반 센서 시작
    fun startCompass() {
        // Both sensors report to this same listener at the UI rate.
        magneticSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        accelerometerSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        Timber.tag("[Exercise]").d("[InputProvider] 나침반 센서 시작")
    }

    // 나침반 센서 종료
    fun stopCompass() {
        try {
            // Unregisters this listener from every sensor, so both compass sensors stop together.
            sensorManager.unregisterListener(this)
        } catch (e: Exception) {
            Timber.tag("[Exercise]").d("[InputProvider] 나침반 센서 중지 예외: ${e.message}")
        }
        Timber.tag("[Exercise]").d("[InputProvider] 나침반 센서 중지")
    }

    private fun startPulse() {
        // A RESUME that arrives while the loop is still running is ignored, so two tick loops
        // never run at the same time.
        if (pulseJob?.isActive == true) return
        
        // 정밀 타이머 시작 시점의 시간을 기록
        lastTickTime = SystemClock.elapsedRealtime()

        pulseJob = scope.launch {
            // The target advances by exactly 1000 ms per loop instead of by the time spent, so
            // scheduling delays do not accumulate. Example: a start at T gives Tick(≈0) right
            // away, then Tick(≈1000) at T+1000.
            var nextTick = SystemClock.elapsedRealtime()
            while (isActive) {
                nextTick += 1000L
                
                val now = SystemClock.elapsedRealtime()
                val delta = now - lastTickTime
                lastTickTime = now
                
                _inputs.emit(ExerciseInput.Tick(delta))
                
                val wait = nextTick - SystemClock.elapsedRealtime()
                // If the loop fell behind, it skips the delay, emits the next Tick immediately,
                // and restarts the schedule from now. The measured delta still counts the full
                // elapsed time.
                if (wait > 0) delay(wait) else nextTick = SystemClock.elapsedRealtime()
            }
        }
        Timber.tag("[Exercise]").d("[InputProvider] 정밀 맥박 시작 (lastTickTime 초기화 완료)")
    }

    private fun stopPulse() {
        // Clearing the job lets the next startPulse pass its running check.
        pulseJob?.cancel()
        pulseJob = null
        Timber.tag("[Exercise]").d("[InputProvider] 정밀 맥박 중지")
    }

    // 나침반 방위각 계산을 위한 최근 센서 값
    private var hasAccelerometerReading = false
    /**
     * Each flag turns true on the first reading from its sensor and is never reset, so the last
     * readings survive a stop and start.
     */
    private var hasMagnetometerReading = false
    private val lastAccelerometerReading = FloatArray(3)
    private val lastMagnetometerReading = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, lastAccelerometerReading, 0, event.values.size)
                hasAccelerometerReading = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, lastMagnetometerReading, 0, event.values.size)
                hasMagnetometerReading = true
            }
        }

        // 두 센서 값이 모두 준비되어야 연산 수행
        if (hasAccelerometerReading && hasMagnetometerReading) {
            val rotationMatrix = FloatArray(9)
            val orientationAngles = FloatArray(3)

            // When getRotationMatrix returns false (for example in free fall), no heading is
            // emitted for this event.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometerReading, lastMagnetometerReading)) {
                // orientationAngles[0] lies in -π..π radians, so it gives -180..180 degrees.
                // Adding 360 and taking the remainder maps -90 to 270, while 45 stays 45.
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                
                // Azimuth (Yaw): 방위각 (라디안 -> 도)
                var azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                // 0~360도 범위로 변환
                azimuth = (azimuth + 360f) % 360f

                // Each qualifying sensor event launches its own coroutine to emit the heading.
                scope.launch {
                    _inputs.emit(ExerciseInput.HeadingUpdate(azimuth))
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // 정확도 변화 처리 (현재 미사용)
    }
}
