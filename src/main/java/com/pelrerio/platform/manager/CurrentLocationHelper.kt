package com.pelrerio.platform.manager

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import timber.log.Timber

/**
 * 고성능 위치 조회 헬퍼 (GPS 워밍업 적용)
 * - GPS 워밍업을 시작하여 빠른 위치 조회 가능
 * - 이미 고성능 설정이 적용되어 있음 (PRIORITY_HIGH_ACCURACY, 1초 업데이트)
 */
object CurrentLocationHelper {

    private var fusedLocationClient: FusedLocationProviderClient? = null

    // GPS 워밍업용 변수
    private var warmupCallback: LocationCallback? = null
    private var isWarmupActive = false
    private var lastKnownLocation: Location? = null

    // 요청 대기용 (워밍업 중 요청이 들어왔을 때)
    private var pendingCallback: ((Location?, Exception?) -> Unit)? = null
    private var timeoutHandler: android.os.Handler? = null
    private var timeoutRunnable: Runnable? = null

    /**
     * Context에서 FusedLocationProviderClient 초기화
     */
    fun initialize(context: Context) {
        // Created once from the application context, so later calls with other contexts reuse the
        // first client.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
            Timber.tag("[Location]").d("✅ CurrentLocationHelper 초기화 완료")
        }
    }

    /**
     * GPS 워밍업 시작
     * - 연속 위치 업데이트를 시작하여 GPS 초기화
     */
    fun warmup(context: Context) {
        initialize(context)

        if (isWarmupActive) {
            Timber.tag("[Location]").d("⏭️ GPS 워밍업 이미 활성화됨")
            return
        }

        Timber.tag("[Location]").d("🌡️ CurrentLocationHelper GPS 워밍업 시작 (연속 업데이트 모드)")

        // Asks for updates every 5 s but accepts them as often as every 1 s, with no distance
        // filter or batching, to keep the GPS warm.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).apply {
            setMinUpdateDistanceMeters(0f)
            setMaxUpdateDelayMillis(0L)
            setWaitForAccurateLocation(false)
            setMinUpdateIntervalMillis(1000L)  // 1초 간격
        }.build()

        warmupCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    lastKnownLocation = location
                    Timber.tag("[Location]").d("🌡️ GPS 워밍업 위치 수신 - lat: ${location.latitude}, lng: ${location.longitude}, accuracy: ${location.accuracy}m")

                    // 대기 중인 콜백이 있으면 즉시 호출
                    pendingCallback?.let { callback ->
                        timeoutHandler?.removeCallbacks(timeoutRunnable!!)
                        // Runs on the main looper, the same thread as the timeout runnable, so
                        // only one of them sees pendingCallback non-null and the caller is
                        // answered once.
                        callback.invoke(location, null)
                        pendingCallback = null
                    }
                }
            }
        }

        try {
            fusedLocationClient?.requestLocationUpdates(locationRequest, warmupCallback!!, Looper.getMainLooper())
            // Set only after the request is accepted; on SecurityException the flag stays false so
            // later calls fall through to a one-shot request.
            isWarmupActive = true
            Timber.tag("[Location]").d("✅ GPS 워밍업 활성화됨 (연속 업데이트 중)")
        } catch (e: SecurityException) {
            Timber.tag("[Location]").d("❌ GPS 워밍업 실패 (권한 오류): ${e.message}")
        }
    }

    /**
     * GPS 워밍업 중지
     */
    fun stopWarmup() {
        warmupCallback?.let {
            fusedLocationClient?.removeLocationUpdates(it)
            warmupCallback = null
        }
        // Cleared even when no callback was registered, so stopping twice is harmless;
        // lastKnownLocation is kept but only reused while warmup is active.
        isWarmupActive = false
        Timber.tag("[Location]").d("🛑 GPS 워밍업 중지됨")
    }

    /**
     * 현재 위치를 한 번만 가져옵니다.
     * 고성능 설정으로 빠른 위치 획득
     * GPS 워밍업이 활성화되어 있으면 즉시 응답 가능
     *
     * @param context Context
     * @param onLocationResult 위치 결과 콜백 (성공 시 Location, 실패 시 null)
     */
    fun getCurrentLocation(context: Context, onLocationResult: (Location?, Exception?) -> Unit) {
        initialize(context)

        // GPS 워밍업 중이고 최근 위치가 있으면 즉시 반환 (5초 이내)
        if (isWarmupActive && lastKnownLocation != null) {
            val ageMs = System.currentTimeMillis() - (lastKnownLocation?.time ?: 0)
            // Location.time is wall-clock UTC millis, so a fix taken 4,999 ms ago is reused and
            // one 5,000 ms old waits for the next update.
            if (ageMs < 5000) {
                onLocationResult(lastKnownLocation, null)
                return
            }
        }

        // 워밍업 활성화 상태면 다음 위치 업데이트를 기다림
        if (isWarmupActive) {
            Timber.tag("[Location]").d("🔄 워밍업 활성 - 다음 위치 업데이트 대기")
            // A second call before a fix arrives joins the first: the next fix, or the first
            // caller's timeout, answers both.
            val waiting = pendingCallback
            pendingCallback = if (waiting == null) onLocationResult else { location, error ->
                waiting(location, error)
                onLocationResult(location, error)
            }
            if (waiting != null) return

            // 10초 타임아웃 설정
            timeoutHandler = android.os.Handler(Looper.getMainLooper())
            timeoutRunnable = Runnable {
                if (pendingCallback != null) {
                    Timber.tag("[Location]").d("⏰ 위치 조회 타임아웃")
                    pendingCallback?.invoke(null, Exception("위치 조회 시간 초과"))
                    pendingCallback = null
                }
            }
            // A caller waiting for the next warmup update gets null plus an exception after 10
            // seconds if no fix arrives.
            timeoutHandler?.postDelayed(timeoutRunnable!!, 10000L)
            return
        }

        // 워밍업 비활성 상태면 새로운 위치 요청
        Timber.tag("[Location]").d("🔄 워밍업 비활성 - 새로운 위치 요청 시작")

        // No minimum interval, so the first fix is delivered as soon as it is available.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).apply {
            setMinUpdateDistanceMeters(0f)
            setMaxUpdateDelayMillis(0L)
            setWaitForAccurateLocation(false)
            setMinUpdateIntervalMillis(0L)
        }.build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let {
                    lastKnownLocation = it
                    onLocationResult(it, null)
                }
                // Removed after the first result even if it carried no location, so this one-shot
                // request can end without ever invoking the caller.
                fusedLocationClient?.removeLocationUpdates(this)
            }
        }

        try {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                callback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Timber.tag("[Location]").d("❌ 위치 요청 실패 (권한 오류): ${e.message}")
            // Reports a permission failure; if the client is still null the request is skipped and
            // the caller is never called back.
            onLocationResult(null, e)
        }
    }
}
