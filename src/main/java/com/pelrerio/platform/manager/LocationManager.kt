/*
 * Wraps a location foreground service with permission checks, a battery-optimization exemption
 * request and two flags, isTracking and isPaused. Callers start tracking through either start
 * method, then pause, resume and stop. Each call updates the flags and forwards the request to
 * LocationForegroundService. The companion keeps the most recently constructed manager, so
 * service-side code can mirror automatic pause and resume into isPaused through notifyAutoPause
 * and notifyAutoResume. Pause and resume only make sense after a successful start, and stop always
 * clears both flags.
 */
package com.pelrerio.platform.manager

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.pelrerio.platform.service.LocationForegroundService
import com.dortalor.basic2.utils.Debug

/**
 * Foreground Service 기반 위치 추적 관리 클래스
 */
class LocationManager(
    private val context: Context
) {

    companion object {
        private const val TAG = "###"

        // 인스턴스 참조
        @Volatile
        var instance: LocationManager? = null
            private set

        /**
         * 자동 일시정지 시 LocationManager 상태 동기화를 위한 메서드
         */
        internal fun notifyAutoPause() {
            // Does nothing if no manager has been constructed yet. It only flips the flag and
            // never calls the service, because the service side already paused itself.
            instance?.let { manager ->
                Debug.printLog(TAG, "🔴 LocationManager 상태 동기화: isPaused = true (자동 일시정지)")
                manager.isPaused = true
            }
        }

        /**
         * 자동 재개 시 LocationManager 상태 동기화를 위한 메서드
         */
        internal fun notifyAutoResume() {
            // Mirror of notifyAutoPause. Clearing isPaused here means a later
            // resumeLocationTracking call sees a non-paused state and does nothing.
            instance?.let { manager ->
                Debug.printLog(TAG, "🟢 LocationManager 상태 동기화: isPaused = false (자동 재개)")
                manager.isPaused = false
            }
        }
    }

    /**
     * Written by both start methods before their permission and duplicate checks, so a rejected
     * start still overwrites it.
     */
    private var currentWorkoutType: String? = null

    /**
     * Guards against duplicate starts. It is set just before the service start request, rolled
     * back if that call throws, and cleared by stopLocationTracking.
     */
    private var isTracking = false
    /**
     * Public and also written from the companion, so it may be changed by automatic pause or
     * resume without any call on this instance.
     */
    var isPaused = false

    /**
     * Stored by both start methods and optionally replaced on resume when a non-null value is
     * passed.
     */
    private var missionTime: Double? = null

    private var myAveragePace: Double? = null
    private var currentAverageSpeed: Double? = null
    private var currentTotalAscent: Int? = null
    private var currentMaxAltitude: Int? = null

    /**
     * Registering here means the companion always points at the latest instance, even if an older
     * one is still in use elsewhere.
     */
    init {
        Debug.printLog(TAG, "📍 LocationManager 초기화됨 (Foreground Service 기반)")
        // 인스턴스 참조 설정
        instance = this
    }

    /**
     * 위치 추적 상태 확인
     */
    fun getTrackingStatus(): Boolean = isTracking

    /**
     * 위치 권한 확인
     */
    fun hasLocationPermission(): Boolean {
        // Only fine location is checked. Tracking is refused when it is missing, even if other
        // location permissions are granted.
        return ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 🔋 배터리 최적화 해제 상태 확인
     */
    fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * 🔋 배터리 최적화 해제 권한 요청
     */
    fun requestIgnoreBatteryOptimization() {
        // If the app is already exempt, no settings screen is opened and only a log line is
        // written.
        if (!isBatteryOptimizationIgnored()) {
            try {
                // This settings action needs a package URI naming the app, so the dialog targets
                // this package.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // Needed because the context may not be an Activity, and starting an activity
                    // from a non-Activity context without a new task flag throws.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                Debug.printLog(TAG, "🔋 배터리 최적화 해제 요청됨")
            } catch (e: Exception) {
                // A failure to open the dialog is only logged. The caller gets no signal and must
                // re-check isBatteryOptimizationIgnored.
                Debug.printLog(TAG, "❌ 배터리 최적화 해제 요청 실패: ${e.message}")
            }
        } else {
            Debug.printLog(TAG, "✅ 이미 배터리 최적화가 해제되어 있습니다")
        }
    }

    /**
     * 위치 추적 시작 (Foreground Service 방식)
     */
    fun startLocationTracking(
        cycle: Double = 5.0,
        exerciseNo: String? = null,
        exerciseType: String,
        missionTime: Double? = null,
        workoutType: String? = null,
        missionValue: Double? = null,
        gender: String? = null,
        weight: Double? = null,
        height: Double? = null
    ) {
        Debug.printLog(TAG, "🔍 LocationManager.startLocationTracking() 호출됨")
        Debug.printLog(TAG, "🔍 받은 파라미터:")
        Debug.printLog(TAG, "   cycle: ${cycle}초")
        Debug.printLog(TAG, "   exerciseNo: '$exerciseNo'")
        Debug.printLog(TAG, "   exerciseType: '$exerciseType'")
        Debug.printLog(TAG, "   missionTime: ${missionTime ?: 0}초")
        Debug.printLog(TAG, "   missionValue: ${missionValue ?: 0}m")
        Debug.printLog(TAG, "   workoutType: '$workoutType'")
        Debug.printLog(TAG, "   gender: '$gender'")
        Debug.printLog(TAG, "   weight: ${weight ?: 0}kg")
        Debug.printLog(TAG, "   height: ${height ?: 0}cm")

        // Stored before the permission and duplicate checks, so a rejected call still overwrites
        // missionTime and the workout type.
        this.missionTime = missionTime
        this.currentWorkoutType = workoutType

        Debug.printLog(TAG, "🔧 저장된 파라미터:")
        Debug.printLog(TAG, "   missionTime: ${this.missionTime ?: 0}")
        Debug.printLog(TAG, "   missionValue: ${missionValue ?: 0}")
        Debug.printLog(TAG, "   workoutType: ${this.currentWorkoutType}")

        // 위치 권한 확인
        if (!hasLocationPermission()) {
            // Returns silently without starting anything. Callers must check getTrackingStatus to
            // learn that tracking did not begin.
            Debug.printLog(TAG, "❌ 위치 권한이 필요합니다")
            return
        }

        // 이미 추적 중인지 확인
        if (isTracking) {
            // A second start while tracking is ignored, although the new missionTime and workout
            // type were already saved above.
            Debug.printLog(TAG, "⚠️ 이미 추적 중입니다")
            return
        }

        Debug.printLog(TAG, "🚀 Foreground Service 기반 위치 추적 시작 (${cycle}초 간격)")

        // 운동 번호 및 타입 로그
        exerciseNo?.let {
            Debug.printLog(TAG, "📝 운동 번호: $it")
        }
        Debug.printLog(TAG, "📝 운동 타입: $exerciseType")

        // 🔋 배터리 최적화 상태 확인 및 권장
        try {
            // This check is advisory only. Tracking proceeds whether or not the app is exempt, and
            // the try keeps a failing check from aborting the start.
            if (!isBatteryOptimizationIgnored()) {
                Debug.printLog(TAG, "⚠️ 배터리 최적화가 활성화되어 있습니다")
                Debug.printLog(TAG, "   백그라운드 동작이 제한될 수 있습니다")
                Debug.printLog(TAG, "   requestIgnoreBatteryOptimization() 호출을 권장합니다")
            } else {
                Debug.printLog(TAG, "✅ 배터리 최적화가 해제되어 있습니다")
            }
        } catch (e: Exception) {
            Debug.printLog(TAG, "⚠️ 배터리 최적화 상태 확인 실패: ${e.message}")
        }

        // Foreground Service 시작 시 모든 파라미터를 Service에 전달
        try {
            Debug.printLog(TAG, "📞 LocationForegroundService.startService() 호출 중...")
            Debug.printLog(TAG, "🔧 LocationManager에서 Service로 전달할 파라미터:")
            Debug.printLog(TAG, "   cycle: ${cycle}초")
            Debug.printLog(TAG, "   exerciseNo: '$exerciseNo'")
            Debug.printLog(TAG, "   exerciseType: '$exerciseType'")
            Debug.printLog(TAG, "   missionTime: ${missionTime ?: 0}초")
            Debug.printLog(TAG, "   missionValue: ${missionValue ?: 0}m")
            Debug.printLog(TAG, "   workoutType: '$workoutType'")
            Debug.printLog(TAG, "   gender: '$gender'")
            Debug.printLog(TAG, "   weight: ${weight ?: 0}kg")
            Debug.printLog(TAG, "   height: ${height ?: 0}cm")

            // 서비스 시작 전 상태 업데이트
            isTracking = true

            // isTracking is set to true just before this call, so it records that a start was
            // requested, not that the service is running. If this call throws, the catch below
            // resets it to false.
            LocationForegroundService.startService(
                context = context,
                cycle = cycle,
                exerciseNo = exerciseNo,
                exerciseType = exerciseType,
                missionTime = missionTime,
                workoutType = workoutType,
                missionValue = missionValue,
                gender = gender,
                weight = weight,
                height = height
            )

            // Logged when startService returns without throwing. Whether the service actually
            // started is not confirmed here.
            Debug.printLog(TAG, "✅ LocationForegroundService 시작 요청 완료")

        } catch (e: Exception) {
            Debug.printLog(TAG, "❌ LocationForegroundService 시작 실패: ${e.message}")
            Debug.printLog(TAG, "❌ 오류 상세: ${e.javaClass.simpleName}")
            // Exceptions are swallowed after logging, so a failed start leaves the manager in the
            // not-tracking state and lets a later start retry.
            e.printStackTrace()

            // 시작 실패 시 상태 롤백
            isTracking = false
        }
    }

    /**
     * 위치 추적 시작 V2 (workoutType은 running으로 고정)
     */
    fun startLocationTrackingV2(
        cycle: Double = 5.0,
        exerciseNo: String,
        exerciseType: String,
        missionTime: Double? = null,
        missionValue: Double? = null,
        challengeNo: String? = null,
        gender: String? = null,
        weight: Double? = null,
        height: Double? = null
    ) {
        Debug.printLog(TAG, "🔍 LocationManager.startLocationTrackingV2() 호출됨")
        Debug.printLog(TAG, "🔍 받은 파라미터:")
        Debug.printLog(TAG, "   cycle: ${cycle}초")
        Debug.printLog(TAG, "   exerciseNo: '$exerciseNo'")
        Debug.printLog(TAG, "   exerciseType: '$exerciseType'")
        Debug.printLog(TAG, "   missionTime: ${missionTime ?: 0}초")
        Debug.printLog(TAG, "   missionValue: ${missionValue ?: 0}m")
        Debug.printLog(TAG, "   challengeNo: '$challengeNo'")
        Debug.printLog(TAG, "   gender: '$gender'")
        Debug.printLog(TAG, "   weight: ${weight ?: 0}kg")
        Debug.printLog(TAG, "   height: ${height ?: 0}cm")
        Debug.printLog(TAG, "   ⚠️ workoutType 제거됨 - 모든 로직이 running 기준으로 통일됨")

        this.missionTime = missionTime
        // The V2 path differs from the first start method in three ways: the workout type is
        // always "running", exerciseNo is required, and challengeNo is forwarded instead of a
        // workout type.
        this.currentWorkoutType = "running" // 모든 운동을 running 기준으로 통일

        Debug.printLog(TAG, "🔧 저장된 파라미터:")
        Debug.printLog(TAG, "   missionTime: ${this.missionTime ?: 0}")
        Debug.printLog(TAG, "   workoutType: ${this.currentWorkoutType} (고정)")

        // 위치 권한 확인
        if (!hasLocationPermission()) {
            Debug.printLog(TAG, "❌ 위치 권한이 필요합니다")
            return
        }

        // 이미 추적 중인지 확인
        if (isTracking) {
            Debug.printLog(TAG, "⚠️ 이미 추적 중입니다")
            return
        }

        Debug.printLog(TAG, "🚀 Foreground Service 기반 위치 추적 시작 V2 (${cycle}초 간격, running 기준)")

        Debug.printLog(TAG, "📝 운동 번호: $exerciseNo")
        Debug.printLog(TAG, "📝 운동 타입: $exerciseType")

        // 🔋 배터리 최적화 상태 확인 및 권장
        try {
            if (!isBatteryOptimizationIgnored()) {
                Debug.printLog(TAG, "⚠️ 배터리 최적화가 활성화되어 있습니다")
                Debug.printLog(TAG, "   백그라운드 동작이 제한될 수 있습니다")
                Debug.printLog(TAG, "   requestIgnoreBatteryOptimization() 호출을 권장합니다")
            } else {
                Debug.printLog(TAG, "✅ 배터리 최적화가 해제되어 있습니다")
            }
        } catch (e: Exception) {
            Debug.printLog(TAG, "⚠️ 배터리 최적화 상태 확인 실패: ${e.message}")
        }

        // Foreground Service 시작 시 파라미터를 Service에 전달
        try {
            Debug.printLog(TAG, "📞 LocationForegroundService.startServiceV2() 호출 중...")
            Debug.printLog(TAG, "🔧 LocationManager에서 Service로 전달할 파라미터:")
            Debug.printLog(TAG, "   cycle: ${cycle}초")
            Debug.printLog(TAG, "   exerciseNo: '$exerciseNo'")
            Debug.printLog(TAG, "   exerciseType: '$exerciseType'")
            Debug.printLog(TAG, "   missionTime: ${missionTime ?: 0}초")
            Debug.printLog(TAG, "   missionValue: ${missionValue ?: 0}m")
            Debug.printLog(TAG, "   challengeNo: '$challengeNo'")
            Debug.printLog(TAG, "   gender: '$gender'")
            Debug.printLog(TAG, "   weight: ${weight ?: 0}kg")
            Debug.printLog(TAG, "   height: ${height ?: 0}cm")
            Debug.printLog(TAG, "   workoutType: 'running' (고정)")

            // 서비스 시작 전 상태 업데이트
            isTracking = true

            // Same rollback contract as the first start method. isTracking is already true and is
            // reset by the catch if this call throws.
            LocationForegroundService.startServiceV2(
                context = context,
                cycle = cycle,
                exerciseNo = exerciseNo,
                exerciseType = exerciseType,
                missionTime = missionTime,
                missionValue = missionValue,
                challengeNo = challengeNo,
                gender = gender,
                weight = weight,
                height = height
            )

            Debug.printLog(TAG, "✅ LocationForegroundService V2 시작 요청 완료")

        } catch (e: Exception) {
            Debug.printLog(TAG, "❌ LocationForegroundService V2 시작 실패: ${e.message}")
            Debug.printLog(TAG, "❌ 오류 상세: ${e.javaClass.simpleName}")
            e.printStackTrace()

            // 시작 실패 시 상태 롤백
            isTracking = false
        }
    }

    /**
     * 위치 추적 일시정지 (GPS 수집은 계속, 서버 전송만 중지)
     */
    fun pauseLocationTracking() {
        Debug.printLog(TAG, "⏸️ 위치 추적 일시정지")
        // No isTracking check is made, so pausing before any start still sets isPaused and sends
        // the pause request to the service.
        isPaused = true
        LocationForegroundService.pauseTracking(context)
        Debug.printLog(TAG, "✅ 위치 추적이 일시정지되었습니다 (GPS 수집은 계속, 서버 전송 중지)")
    }

    /**
     * 위치 추적 재개
     */
    fun resumeLocationTracking(missionTime: Double? = null) {
        Debug.printLog(TAG, "▶️ 위치 추적 재개")
        // Both flags must hold. For example, after notifyAutoPause sets isPaused while tracking,
        // this branch runs. If notifyAutoResume already cleared the flag, the call only logs.
        if (isTracking && isPaused) {
            // 서비스 재시작 없이 일시정지 상태만 해제
            missionTime?.let {
                // A null argument keeps the stored missionTime. The service, however, receives the
                // raw argument below, which may be null.
                this.missionTime = it
                Debug.printLog(TAG, "🔧 missionTime 업데이트: $it")
            }

            isPaused = false
            // Only the pause state is lifted. The service is not restarted, so the other start
            // parameters stay as they were.
            LocationForegroundService.resumeTracking(context, missionTime)
            Debug.printLog(TAG, "✅ 위치 추적이 재개되었습니다")
        } else {
            Debug.printLog(TAG, "❌ 추적이 시작되지 않았거나 일시정지 상태가 아닙니다")
        }
    }

    /**
     * 위치 추적 중지
     */
    fun stopLocationTracking(playTts: Boolean = false) {
        Debug.printLog(TAG, "🛑 위치 추적 중지 (playTts: $playTts)")

        // The end TTS is considered only when tracking was active and the caller asked for it.
        // Otherwise the stop request is sent at once.
        if (isTracking && playTts) {
            // exerciseType이 "exercise", "gps", "challenge"일 때만 종료 TTS 재생
            val currentExerciseType = LocationForegroundService.getCurrentExerciseType()

            when (currentExerciseType) {
                "exercise", "gps", "challenge" -> {
                    Debug.printLog(TAG, "🔚 종료 TTS 재생 요청 (exerciseType: $currentExerciseType)")
                    LocationForegroundService.playEndTTS(context)

                    // TTS가 재생될 시간을 주고 서비스 중지
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        Debug.printLog(TAG, "🛑 LocationForegroundService 실제 중지")
                        LocationForegroundService.stopService(context)
                    }, 2000) // 2초 후 서비스 중지
                }
                else -> {
                    Debug.printLog(TAG, "ℹ️ 운동 종료 TTS 생략 (exerciseType: $currentExerciseType)")
                    // TTS 재생 없이 즉시 서비스 중지
                    LocationForegroundService.stopService(context)
                }
            }
        } else {
            // playTts가 false이거나 추적이 중지된 경우 즉시 중지
            LocationForegroundService.stopService(context)
        }

        // Both flags are cleared on every path, including when a stop request is sent while
        // nothing was being tracked.
        isTracking = false
        isPaused = false

        Debug.printLog(TAG, "✅ LocationManager 상태 업데이트 완료")
    }

    /**
     * 위치 추적 서비스 상태 확인
     */
    fun getLocationServiceStatus(): Map<String, Any> {
        // The two flags reflect only this manager's view. The permission and battery values are
        // queried fresh on each call.
        return mapOf(
            "isTracking" to isTracking,
            "isPaused" to isPaused,
            "hasLocationPermission" to hasLocationPermission(),
            "isBatteryOptimizationIgnored" to isBatteryOptimizationIgnored()
        )
    }
}
