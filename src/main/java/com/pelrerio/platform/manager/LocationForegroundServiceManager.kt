package com.pelrerio.platform.manager

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationManagerCompat

import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.utils.SentryUtils
import com.dortalor.basic2.utils.Debug

import io.sentry.SentryLevel

/**
 * 위치 추적 Foreground Service 실행을 관리하는 Manager
 *
 * init 후 사용:
 * ```kotlin
 * // 시작
 * LocationForegroundServiceManager.getInstance().startLocationTrackingV2(
 *     cycle = cycle,
 *     exerciseNo = exerciseNo,
 *     exerciseType = exerciseType,
 *     missionTime = missionTime,
 *     gender = gender,
 *     weight = weight,
 *     height = height
 * )
 *
 * // 일시정지
 * LocationForegroundServiceManager.getInstance().pauseLocationTracking()
 *
 * // 재개
 * LocationForegroundServiceManager.getInstance().resumeLocationTracking(missionTime)
 *
 * // 종료
 * LocationForegroundServiceManager.getInstance().stopLocationTracking(playTts = true)
 * ```
 */
class LocationForegroundServiceManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: LocationForegroundServiceManager? = null

        /**
         * Application.onCreate()에서 초기화
         */
        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // applicationContext is kept, not the caller's context, so the singleton
                        // never holds an Activity alive.
                        instance = LocationForegroundServiceManager(context.applicationContext)
                    }
                }
            }
        }

        /**
         * 싱글톤 인스턴스 반환
         */
        fun getInstance(): LocationForegroundServiceManager {
            // Throws rather than creating lazily, because no Context is available here; init must
            // run first.
            return instance ?: throw IllegalStateException(
                "LocationForegroundServiceManager not initialized. Call init() in Application.onCreate()"
            )
        }
    }

    /**
     * 위치 추적 시작
     *
     * @param cycle 위치 기록 주기 (기본값: 5.0)
     * @param exerciseNo 운동 번호
     * @param exerciseType 운동 타입
     * @param missionTime 미션 시간 - 없으면 null
     * @param missionValue 미션 목표값 - 없으면 null
     * @param challengeNo 챌린지 번호 - 없으면 null
     * @param gender 성별
     * @param weight 체중
     * @param height 신장
     * @param onPermissionDenied 권한 거부 시 처리 콜백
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
        height: Double? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
// 1. 위치 권한 체크 (백그라운드 위치 권한은 선택적)
        val hasLocationPermission = PermissionManager.isGranted(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Only fine location is required; background location is not checked and tracking may
        // start without it.
        if (!hasLocationPermission) {
            val errorMsg = "위치 권한 없음 - 포그라운드 서비스 시작 차단"
            SentryUtils.captureMessage(errorMsg, SentryLevel.WARNING)

            showPermissionDeniedDialog(
                "위치 권한이 필요합니다",
                "운동 추적을 위해 위치 권한을 허용해주세요.\n설정에서 위치 권한을 허용할 수 있습니다.",
                onPermissionDenied
            )
            // Returns before ExerciseDataManager.startSession, so a denied permission never leaves
            // a half-started session.
            return
        }

// 2. 알림 권한 체크 (Android 13+, ACTIVITY_RECOGNITION은 선택적)
        val hasNotificationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below Android 13 there is no runtime notification permission, so the app-level
            // notification toggle is used instead.
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        if (!hasNotificationPermission) {
            val errorMsg = "알림 권한 없음 - 포그라운드 서비스 시작 차단"
            SentryUtils.captureMessage(errorMsg, SentryLevel.WARNING)

            showPermissionDeniedDialog(
                "알림 권한이 필요합니다",
                "운동 추적을 위해 알림 권한을 허용해주세요.\n설정에서 알림 권한을 허용할 수 있습니다.",
                onPermissionDenied
            )
            return
        }
        // ⭐ 1. ExerciseDataManager에 운동 시작 기록
        ExerciseDataManager.startSession(
            missionTime = missionTime,
            userWeight = weight,
            exerciseCategory = exerciseType
        )

        // ⭐ 2. Service V2 시작
        try {
            // The session was already started above; if this throws, the session is ended again
            // so it does not stay open with no service running.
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
        } catch (e: Exception) {
            Debug.printLog("###", "LocationForegroundService V2 시작 실패: ${e.message}")
            SentryUtils.captureMessage("LocationForegroundService V2 시작 실패: ${e.message}", SentryLevel.ERROR)
            ExerciseDataManager.stopSession()
        }
    }

    /**
     * 권한 미충족 시 팝업 표시
     */
    private fun showPermissionDeniedDialog(
        title: String,
        description: String,
        onDismiss: (() -> Unit)? = null
    ) {
        // Confirm and dismiss both call the same callback, so callers cannot tell which one the
        // user chose.
        UIStateManager.dialogState.show(
            DialogData(
                title = title,
                description = description,
                confirmText = "확인",
                onConfirm = {
                    onDismiss?.invoke()
                },
                onDismiss = {
                    onDismiss?.invoke()
                }
            )
        )
    }

    /**
     * ⭐ 위치 추적 일시정지
     */
    fun pauseLocationTracking() {
        // 1. ExerciseDataManager에 일시정지 기록
        ExerciseDataManager.pauseSession()

        // 2. Service에 일시정지 명령
        LocationForegroundService.pauseTracking(context)
    }

    /**
     * ⭐ 위치 추적 재개
     */
    fun resumeLocationTracking(missionTime: Double? = null) {
        // 1. ExerciseDataManager에 재개 기록
        ExerciseDataManager.resumeSession(
            newMissionTime = missionTime
        )

        // 2. Service에 재개 명령
        LocationForegroundService.resumeTracking(context, missionTime)
    }

    /**
     * ⭐ 위치 추적 중지 및 서비스 종료
     *
     * @param playTts 종료 TTS 재생 여부 (true: TTS 재생 후 종료, false: TTS 생략하고 즉시 종료) Default: false
     */
    fun stopLocationTracking(playTts: Boolean = false) {
        // Read before stopSession, which may clear the session state, so the log shows the type of
        // the session being stopped.
        val workoutType = ExerciseDataManager.exerciseCategory

        Debug.printLog("###", "🛑 stopLocationTracking (playTts: $playTts, type: $workoutType)")

        // ⭐ 1. ExerciseDataManager에 세션 종료 기록
        ExerciseDataManager.stopSession()

        // ⭐ 2. Service에 중지 명령
        if (playTts) {
            // 종료 TTS 재생
            Debug.printLog("###", "📢 종료 TTS 재생 요청 송신 (type: $workoutType)")
            LocationForegroundService.playEndTTS(context)

            // TTS 재생 시간을 고려해 2초 후 서비스 종료
            Handler(Looper.getMainLooper()).postDelayed({
                // The fixed 2 s delay does not wait for TTS completion; a longer announcement may
                // be cut off when the service stops.
                LocationForegroundService.stopService(context)
            }, 2000)
        } else {
            // TTS 생략 - 즉시 종료
            Debug.printLog("###", "⏭️ 종료 TTS 생략 (playTts=false)")
            LocationForegroundService.stopService(context)
        }
    }
}
