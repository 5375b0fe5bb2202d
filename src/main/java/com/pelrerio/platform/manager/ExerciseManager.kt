/*
 * Runs one workout session at a time: it checks permissions, starts a foreground location service,
 * and turns the input provider's event stream into metrics updates, spoken cues and JSON rows in
 * SQLite keyed by exercise number. startLocationTrackingV2 either saves a PendingStart and shows a
 * dialog, or builds ExerciseParams and calls startExercise. startExercise creates or reuses the
 * coroutine scope, ExerciseInputProvider and ExerciseTTSManager, and routes every provider event
 * through handleInput. Pause and resume requests are posted to the provider as actions, so they
 * are handled by the same collector as location fixes. An optional GPS warmup runs the provider
 * before the session starts. The public stopLocationTracking ends the data session, and
 * cleanupSession resets every field so the next session starts fresh.
 */
package com.pelrerio.platform.manager

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.service.ExerciseAction
import com.pelrerio.platform.service.ExerciseInput
import com.pelrerio.platform.service.ExerciseInputProvider
import com.pelrerio.platform.service.LocationForegroundService
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.utils.SentryUtils
import com.pelrerio.platform.utils.TTSPlayHelper
import io.sentry.SentryLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * ExerciseManager
 *
 * GPS 및 나침반 센서로 위치를 추적하여 운동 지표와 함께 JSON 형태로 SQLite에 저장하는 클래스
 */
class ExerciseManager private constructor(private val appContext: Context) {

    companion object {
        @Volatile
        private var instance: ExerciseManager? = null

        /**
         * Only the first call has an effect; later calls are ignored even with a different
         * context. Holding the application context keeps the manager from keeping an Activity
         * alive.
         */
        fun init(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ExerciseManager(context.applicationContext)
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException if init has not run yet; it never creates the instance
         * itself.
         */
        fun getInstance(): ExerciseManager {
            return instance ?: throw IllegalStateException("ExerciseManager not initialized. Call init() in Application.onCreate()")
        }
    }

    /**
     * Settings for one session. apiCallCycle is in seconds and becomes the resend target in
     * managePeriodicSync, for example 5.0 becomes 5000 ms. updateParams compares instances with
     * data-class equality to detect a change.
     */
    data class ExerciseParams(
        val apiCallCycle: Double = 5.0, // API 호출 주기 (초)
        val exerciseNo: String? = null,
        val exerciseCategory: String? = null,
        val missionTime: Double? = null,
        val missionValue: Double? = null,
        val challengeNo: String? = null,
        val exerciseType: String? = null,
        val gender: String? = null,           // 성별
        val weight: Double? = null,           // 몸무게
        val height: Double? = null            // 키
    )
    
    // 현재 파라미터 접근자
    val exerciseCategory: String?
        get() = currentParams.exerciseCategory
        
    val exerciseType: String?
        get() = currentParams.exerciseType
        
    val exerciseNo: String?
        get() = currentParams.exerciseNo
        
    private val challengeNo: String?
        get() = currentParams.challengeNo

    // 챌린지 여부에 따른 로그 태그
    private val logTag: String
        get() = if (ExerciseDataManager.exerciseCategory == "challenge") "[Challenge]" else "[Exercise]"

    // --- 상태 변수 ---
    var currentParams = ExerciseParams()
        /**
         * Only this class replaces it: startExercise, updateParams, doResume (missionTime only)
         * and cleanupSession, which restores the defaults.
         */
        private set
    /**
     * Pause state is not stored here; it is read from ExerciseDataManager. This way the pauses
     * made by pauseSession and resumeSession drive both auto-resume and the sync timer.
     */
    private val isPaused: Boolean get() = ExerciseDataManager.isExercisePaused.value

    /**
     * The provider, scope and TTS manager are per-session objects. startWarmup or startExercise
     * creates them, and cleanupSession sets them to null.
     */
    private var inputProvider: ExerciseInputProvider? = null
    private var sessionScope: CoroutineScope? = null
    private var ttsManager: ExerciseTTSManager? = null

    private var lastKnownLocation: Location? = null
    /**
     * -1 means no compass reading yet. createLocationJson then falls back to the fix's bearing.
     */
    private var lastCompassHeading: Float = -1f

    // 자동 일시정지 및 재개 관련 상태	
    private var isManualPause = false // 수동 일시정지 여부
    /**
     * Wall-clock ms when speed first fell below the pause threshold, or null when no low-speed run
     * is being timed. highSpeedStartTime works the same way for auto-resume.
     */
    private var lowSpeedStartTime: Long? = null
    private var highSpeedStartTime: Long? = null
    /**
     * Low speed must last at least this long across fixes before auto-pause fires. Auto-resume
     * needs 2000 ms of higher speed.
     */
    private val autoPauseDuration = 3000L // 3초
    private val autoResumeDuration = 2000L // 2초

    // 주기적 위치 전송 관련 (누적시간 방식)
    private var accumulatedSyncTimeMs = 0L // 마지막 API 호출 이후 누적된 시간 (ms)

    // 상태 플래그
    private var isActive = false
    /**
     * During warmup, GPS and the collector are running, but fixes are only stored in
     * lastKnownLocation and not processed.
     */
    private var isWarmup = false

    /**
     * Saved when a permission check fails. retryPendingStartIfNeeded replays it, and choosing
     * "later" or closing a permission dialog discards it.
     */
    private var pendingStart: PendingStart? = null  // 권한 허용 후 재시도할 시작 요청

    /**
     * Formats the JSON "date" field as 14 digits in Seoul time, whatever the device time zone is.
     */
    private val koreanDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("Asia/Seoul")
    }
    
    /**
     * 현재 운동 활성 상태 확인
     */
    fun isActive(): Boolean = isActive
    
    /**
     * 현재 웜밍업 상태 확인
     */
    fun isWarmup(): Boolean = isWarmup
    
    /**
     * PendingStart 재시도
     */
    fun retryPendingStartIfNeeded() {
        // The field is cleared before the replay. If a permission is still missing,
        // startLocationTrackingV2 saves a fresh PendingStart instead of keeping this one.
        pendingStart?.let {
            val start = it
            pendingStart = null
            
            startLocationTrackingV2(
                cycle = start.cycle,
                exerciseNo = start.exerciseNo,
                exerciseCategory = start.exerciseCategory,
                missionTime = start.missionTime,
                missionValue = start.missionValue,
                challengeNo = start.challengeNo,
                gender = start.gender,
                weight = start.weight,
                height = start.height,
                onPermissionDenied = start.onPermissionDenied
            )
        }
    }
    
    /**
     * Resets the notification flow to all-zero defaults, so a service that attaches later does not
     * show the previous session's numbers.
     */
    fun onServiceDetached() {
        _notificationMetrics.value = NotificationMetrics() // 초기화
        Timber.tag(logTag).d("📎 Service detached from ExerciseManager")
    }




    /**
     * Starts GPS and compass with no data session, so that startExercise can reuse the scope,
     * provider and collector. Calls made during warmup or an active session only log.
     */
    private fun startWarmup() {
        if (isWarmup || isActive) {
            Timber.tag(logTag).d("ℹ️ 이미 워밍업 또는 운동 중입니다 (warmup=$isWarmup, active=$isActive)")
            return
        }

        Timber.tag(logTag).d("🔥 GPS 워밍업 시작")
        // The SupervisorJob keeps one failing child from cancelling the whole scope. The collector
        // and provider work run on the IO dispatcher.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        sessionScope = scope
        val provider = ExerciseInputProvider(appContext, scope)
        inputProvider = provider

        // Subscribes first, then starts the service and tracking. Because isWarmup is set last,
        // handleInput treats fixes that arrive before then as session fixes.
        scope.launch {
            provider.inputs.collect { handleInput(it) }
        }

        startForegroundService()
        startLocationTracking()

        isWarmup = true
        Timber.tag(logTag).d("✅ GPS 워밍업 시작 완료")
    }

    /**
     * If a session is already active, only the parameters are updated. Otherwise it builds on any
     * warmup objects rather than creating duplicates.
     */
    private fun startExercise(params: ExerciseParams) {
        if (isActive) {
            Timber.tag(logTag).d("ℹ️ 이미 운동이 실행 중입니다. 파라미터만 업데이트합니다.")
            updateParams(params)
            return
        }

        Timber.tag(logTag).d("📍 운동 세션 시작: $params")
        currentParams = params
        // The scope and provider come from warmup if it ran; otherwise new ones are made and
        // stored for cleanupSession to release.
        val scope = sessionScope ?: CoroutineScope(Dispatchers.IO + SupervisorJob()).also { sessionScope = it }
        val provider = inputProvider ?: ExerciseInputProvider(appContext, scope).also { inputProvider = it }
        val tts = ttsManager ?: ExerciseTTSManager(appContext).also { ttsManager = it }

        // 새로운 파라미터로 TTSManager 업데이트
        tts.setExerciseParams(params.exerciseNo, params.exerciseCategory, params.exerciseType)

        // 입력 구독 시작 (워밍업 중이면 이미 구독 중)
        if (!isWarmup) {
            // Launched only without warmup, because startWarmup already started a collector on
            // this same provider.
            scope.launch {
                provider.inputs.collect { handleInput(it) }
            }
        }

        startForegroundService()
        // The data session starts before START is posted. processLocationUpdate drops fixes until
        // ExerciseDataManager reports the session as active.
        ExerciseDataManager.startSession(params.missionTime, params.weight, params.exerciseCategory)

        // After warmup, GPS and compass are already running, so tracking is not restarted and the
        // TTS states are not reset here.
        if (isWarmup) {
            Timber.tag(logTag).d("🔥 워밍업 → 운동 전환: GPS 이미 활성화 상태, 맥박 타이머만 시작")
        } else {
            startLocationTracking()
        }

        // handleAction does nothing for START; posting it only gives the provider the action.
        provider.postAction(ExerciseAction.START)

        // 그룹 운동 중이 아닐 때만 시작 TTS 재생
        if (!GroupExerciseDataManager.isGroupExerciseActive.value &&
            ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(params.exerciseCategory)) {
            tts.playStartTTS()
        }

        // The flags change last. From here on, handleInput runs auto-pause and location processing
        // for each fix.
        isWarmup = false
        isActive = true
        Timber.tag(logTag).d("✅ 운동 세션 시작 완료")
    }

    /**
     * Applies new parameters only when they differ from the current ones. A restart with identical
     * parameters changes nothing.
     */
    private fun updateParams(newParams: ExerciseParams) {
        if (newParams != currentParams) {
            Timber.tag(logTag).d("⚡ 파라미터 변경 감지: $newParams")
            currentParams = newParams

            // TTSManager 업데이트
            ttsManager?.setExerciseParams(newParams.exerciseNo, newParams.exerciseCategory, newParams.exerciseType)

            // Restarting tracking also resets the TTS states, through startLocationTracking.
            // accumulatedSyncTimeMs is kept, and the new apiCallCycle takes effect on the next
            // tick.
            if (isActive) {
                Timber.tag(logTag).d("🔄 위치 추적 재설정 (새 주기로 갱신)")
                stopLocationTracking()
                startLocationTracking()
            }
        }
    }

    private fun startForegroundService() {
        // A failure is logged and swallowed, so the session keeps running without the service.
        try {
            val serviceIntent = Intent(appContext, LocationForegroundService::class.java)
            appContext.startForegroundService(serviceIntent)
            Timber.tag(logTag).d("📞 포그라운드 서비스 시작 요청")
        } catch (e: Exception) {
            Timber.tag(logTag).d("❌ 포그라운드 서비스 시작 실패: ${e.message}")
        }
    }

    /**
     * Like the start call, a failure only logs.
     */
    private fun stopForegroundService() {
        try {
            val serviceIntent = Intent(appContext, LocationForegroundService::class.java)
            appContext.stopService(serviceIntent)
            Timber.tag(logTag).d("🛑 포그라운드 서비스 정지 요청")
        } catch (e: Exception) {
            Timber.tag(logTag).d("❌ 포그라운드 서비스 정지 실패: ${e.message}")
        }
    }

    /**
     * 위치 및 나침반 추적 중지
     */
    private fun stopLocationTracking() {
        // Stops only GPS and compass. The scope, the collector and the data session stay alive, so
        // updateParams can restart tracking.
        Timber.tag(logTag).d("🛑 ExerciseInputProvider를 통한 추적 중지")
        inputProvider?.stopLocationTracking()
        inputProvider?.stopCompass()

        // Reads the metrics only to log the final distance and duration.
        val m = ExerciseDataManager.metricsFlow.value
        Timber.tag(logTag).d("Final metrics: distance=${m.totalDistance}m, duration=${m.totalDuration}s")
    }

    /**
     * 전체 세션 완전 종료
     */
    fun stopLocationTracking(playTts: Boolean = false) {
        // This is the public full stop. The end TTS request takes the session's final metrics, then
        // the data session ends at once, while the provider and service cleanup may wait for the
        // end TTS.
        Timber.tag(logTag).d("🛑 운동 세션 종료 (playTts: $playTts)")
        // The end cue plays only when requested and outside group exercise. The parameters are
        // pushed to the TTS manager again before it plays.
        if (playTts && !GroupExerciseDataManager.isGroupExerciseActive.value) {
            Timber.tag(logTag).d("📢 종료 TTS 재생")
            ttsManager?.setExerciseParams(exerciseNo, exerciseCategory, exerciseType)
            ttsManager?.playEndTTS()
            ExerciseDataManager.stopSession()

            // 종료 TTS 재생 후 세션 정리
            Handler(Looper.getMainLooper()).postDelayed({
                cleanupSession()
                stopForegroundService()
            }, 2000)
        } else {
            // Without the end cue, everything finishes at once on the calling thread.
            ExerciseDataManager.stopSession()
            cleanupSession()
            stopForegroundService()
        }
    }

    /**
     * Returns every field to its initial value. Tracking stops before the scope is cancelled, and
     * cancelling the scope also ends the collector that feeds handleInput.
     */
    private fun cleanupSession() {
        stopLocationTracking()
        ttsManager?.resetStates()    // clearParams 전에 상태 초기화
        ttsManager?.clearParams()
        TTSPlayHelper.getInstance(appContext).release()
        // After this, events from the old provider are no longer collected. A later session builds
        // a new scope and provider.
        sessionScope?.cancel()
        sessionScope = null
        inputProvider = null
        ttsManager = null
        lastKnownLocation = null
        lastCompassHeading = -1f
        isManualPause = false

        lowSpeedStartTime = null
        highSpeedStartTime = null
        accumulatedSyncTimeMs = 0L
        // With the defaults restored, exerciseNo, exerciseType and exerciseCategory read as null
        // until the next start.
        currentParams = ExerciseParams() // 초기화
        isActive = false
        isWarmup = false
        Timber.tag(logTag).d("🧹 세션 정리 완료")
    }

    /**
     * 위치 추적 시작
     */
    private fun startLocationTracking() {
        Timber.tag(logTag).d("🚀 ExerciseInputProvider를 통한 추적 시작")
        
        // 위치 추적 시작 전 TTS 상태 초기화
        ttsManager?.resetStates()
        
        // Asks the provider for location updates with a 1000L interval argument, and starts the
        // compass.
        inputProvider?.startLocationTracking(1000L)
        inputProvider?.startCompass()
    }
    
    /**
     * 공통 입력 이벤트 핸들러
     */
    private fun handleInput(input: ExerciseInput) {
        // Runs in the session scope's collector, so location, tick and action events are handled
        // one at a time in arrival order.
        when (input) {
            is ExerciseInput.LocationUpdate -> {
                // Stored even during warmup, so the first periodic resend after start has a fix to
                // send.
                lastKnownLocation = input.location

                // 워밍업 중에는 위치 수신만 기록
                if (isWarmup) {
                    Timber.tag(logTag).d("🔥 웜밍업 중 위치 수신: lat=${input.location.latitude}, lng=${input.location.longitude}, accuracy=${input.location.accuracy}m")
                }

                // Auto-pause is checked before the fix is processed. A pause decided on this fix
                // is already applied when processLocationUpdate runs.
                if (!isWarmup) {
                    checkAutoPauseAndResume(input.location)
                    processLocationUpdate(input.location)
                }
            }
            is ExerciseInput.HeadingUpdate -> {
                // Negative readings would be treated like "none" by createLocationJson, which only
                // uses values of 0 or more.
                lastCompassHeading = input.heading
            }
            is ExerciseInput.Tick -> {
                // 최신 지표를 알림용 Flow로 전송
                emitUIUpdate()
                
                // 정기적 위치 전송 관리 (일시정지 중엔 타이머 정지)
                managePeriodicSync(input.deltaMillis)
            }
            is ExerciseInput.ActionRequested -> {
                // Manual pause and resume arrive here through the provider rather than being
                // called directly, so they never overlap with location handling.
                handleAction(input.action, input.extra)
            }
        }
    }

    /**
     * During a group exercise, manual pause and resume are ignored.
     */
    private fun handleAction(action: ExerciseAction, extra: Any?) {
        when (action) {
            ExerciseAction.PAUSE -> {
                if (!GroupExerciseDataManager.isGroupExerciseActive.value) {
                    // isManualPause blocks the auto-resume branch, so only a RESUME action ends
                    // this pause. Both speed timers are cleared so no earlier run carries over.
                    isManualPause = true
                    lowSpeedStartTime = null
                    highSpeedStartTime = null
                    doPause(playTts = true)
                }
            }
            ExerciseAction.RESUME -> {
                if (!GroupExerciseDataManager.isGroupExerciseActive.value) {
                    isManualPause = false
                    lowSpeedStartTime = null
                    highSpeedStartTime = null
                    // extra becomes missionTime only if it is a Double. Any other value gives
                    // null, which leaves the mission time unchanged.
                    doResume(playTts = true, missionTime = extra as? Double)
                }
            }
            ExerciseAction.START -> { }
        }
    }
    
    /**
     * 정기적 위치 전송 관리 (누적시간 방식)
     */
    private fun managePeriodicSync(deltaMs: Long) {
        // Time counts only while not paused. Example: with apiCallCycle 5.0 and 1000 ms ticks, the
        // fifth tick reaches 5000 and resends. The counter then goes to 0 and drops any overshoot,
        // so 1200 ms ticks resend at 6000 and lose the extra 1000.
        if (!isPaused) {
            accumulatedSyncTimeMs += deltaMs
            val targetMs = (currentParams.apiCallCycle * 1000).toLong()
            
            if (accumulatedSyncTimeMs >= targetMs) {
                Timber.tag(logTag).d("⏰ 정기적 위치 전송 트리거 (누적: ${accumulatedSyncTimeMs}ms)")
                accumulatedSyncTimeMs = 0L
                // Reprocessing the last fix updates metrics, may play TTS and saves a row even
                // when no new fix has arrived. Nothing is sent if no fix has been received yet.
                lastKnownLocation?.let { processLocationUpdate(it) }
            }
        }
    }

    /**
     * UI 업데이트 전용 (최신 데이터를 Flow로 전송)
     */
    private fun emitUIUpdate() {
        // Nothing is published during warmup or after cleanup; the flow keeps its last value.
        if (!isActive) return
        
        // Metrics are synced before reading, so the notification reflects the current elapsed time
        // and not only the last fix.
        ExerciseDataManager.syncMetrics()
        val m = ExerciseDataManager.metricsFlow.value

        // totalAscent is converted to Double, because the notification type stores it as Double.
        _notificationMetrics.value = NotificationMetrics(
            duration = m.totalDuration,
            distance = m.totalDistance,
            pace = m.averagePace,
            totalAscent = m.totalAscent.toDouble(),
            averageSpeedKmh = m.averageSpeed,
            remainTime = m.remainTime
        )
    }

    /**
     * 자동 일시정지 및 재개 로직 - UI 무관하게 서비스 스코프에서 실행
     */
    private fun checkAutoPauseAndResume(location: Location) {
        // 그룹 운동 중에는 자동 일시정지/재개 로직 비활성화
        if (GroupExerciseDataManager.isGroupExerciseActive.value) return

        // Fixes less accurate than 50 m are skipped entirely. Both timers keep running across
        // them, so a later good fix can still complete a pause or resume.
        if (location.accuracy > 50f) {
            Timber.tag(logTag).d("⚠️ 자동 일시정지: GPS 신호 불충분 (정확도: ${location.accuracy}m)")
            return
        }

        // A missing or negative speed counts as 0, which is below any positive pause threshold and
        // so counts toward auto-pause.
        val currentSpeedMps = if (location.hasSpeed() && location.speed >= 0) location.speed.toDouble() else 0.0

        // A poor speed accuracy is only logged; the check goes on with the reported speed.
        if (location.hasSpeedAccuracy() && location.speedAccuracyMetersPerSecond > 3.0f) {
            Timber.tag(logTag).d("⚠️ 속도 정확도 낮음 (${"%.1f".format(location.speedAccuracyMetersPerSecond)}m/s), 하지만 체크 진행")
        }

        val currentTime = System.currentTimeMillis()
        val (pauseThreshold, resumeThreshold) = ExerciseDataManager.getSpeedThresholds()

        if (!isPaused) {
            Timber.tag(logTag).d("🏃 운동 중 - 현재 속도: ${"%.2f".format(currentSpeedMps)}m/s, 멈춤 임계값: ${"%.2f".format(pauseThreshold)}m/s")

            // Example with a 0.5 m/s threshold: a 0.2 m/s fix at t=0 starts the timer and returns;
            // a fix at t=1000 logs 1000/3000; a fix at t=3000 reaches 3000 and pauses. The pause
            // fires on the first fix at or after 3 s.
            if (currentSpeedMps < pauseThreshold) {
                if (lowSpeedStartTime == null) {
                    lowSpeedStartTime = currentTime
                    Timber.tag(logTag).d("🐌 저속 감지 시작: ${"%.2f".format(currentSpeedMps)}m/s (임계값: ${"%.2f".format(pauseThreshold)}m/s)")
                    return
                }

                // This value is non-null here, because the null case returned above.
                val duration = currentTime - lowSpeedStartTime!!
                if (duration >= autoPauseDuration) {
                    Timber.tag(logTag).d("🔴 자동 일시정지 실행 (${duration}ms 동안 저속)")
                    // Marking the pause as automatic is what lets the auto-resume branch run for
                    // it later.
                    isManualPause = false
                    doPause(playTts = true)
                    lowSpeedStartTime = null
                } else {
                    Timber.tag(logTag).d("⏳ 저속 지속 중: ${duration}ms / ${autoPauseDuration}ms (속도: ${"%.2f".format(currentSpeedMps)}m/s)")
                }
            } else {
                if (lowSpeedStartTime != null) {
                    Timber.tag(logTag).d("✅ 속도 복구: ${"%.2f".format(currentSpeedMps)}m/s - 저속 타이머 리셋")
                }
                lowSpeedStartTime = null
            }
        } else if (!isManualPause) {
            // Only automatic pauses resume on their own. Speed must stay strictly above the resume
            // threshold for 2000 ms, counted the same way as the pause timer; one slower fix
            // resets it.
            if (currentSpeedMps > resumeThreshold) {
                if (highSpeedStartTime == null) {
                    highSpeedStartTime = currentTime
                    Timber.tag(logTag).d("🏃 고속 감지 시작: ${"%.2f".format(currentSpeedMps)}m/s (임계값: ${resumeThreshold}m/s)")
                    return
                }

                val duration = currentTime - highSpeedStartTime!!
                if (duration >= autoResumeDuration) {
                    Timber.tag(logTag).d("🟢 자동 재개 실행 (${duration}ms 동안 고속)")
                    doResume(playTts = true)
                    highSpeedStartTime = null
                } else {
                    Timber.tag(logTag).d("⏳ 고속 지속 중: ${duration}ms / ${autoResumeDuration}ms")
                }
            } else {
                if (highSpeedStartTime != null) {
                    Timber.tag(logTag).d("⚠️ 속도 감소: ${"%.2f".format(currentSpeedMps)}m/s - 고속 타이머 리셋")
                }
                highSpeedStartTime = null
            }
        }
    }

    private fun processLocationUpdate(location: Location) {
        // Fixes are dropped while the data session is not active, for example before startSession
        // or after stopSession.
        if (!ExerciseDataManager.isExerciseActive.value) return

        // The metrics are read after the update, so the TTS check and the saved row both reflect
        // this fix.
        ExerciseDataManager.updateLocation(location)
        val m = ExerciseDataManager.metricsFlow.value

        // 로컬 TTS 실행 (그룹 운동 중이 아닐 때만)
        if (!GroupExerciseDataManager.isGroupExerciseActive.value) {
            ttsManager?.checkAndPlayTTS(m)
        }

        // SQLite에 위치 데이터 저장
        val json = createLocationJson(location, m)
        // A null JSON means there is no member number, and no row is saved.
        if (json != null) {
            saveLocationToDatabase(json)
        }
    }

    private fun createLocationJson(
        location: Location,
        metrics: ExerciseDataManager.ExerciseMetrics
    ): JSONObject? {
        // A row needs a member number. Without one, nothing is built and processLocationUpdate
        // saves nothing.
        if (MemberManager.memberNo.isNullOrEmpty()) {
            Timber.tag(logTag).d("⚠️ memberNo가 없어서 JSON 생성을 건너뜁니다")
            return null
        }

        val dateStr = koreanDateFormat.format(Date())
        // The compass heading is preferred. The fix's bearing is used only when no compass reading
        // exists, and -1 means neither is available.
        var heading = lastCompassHeading
        if (heading < 0) heading = if (location.hasBearing()) location.bearing else -1f

        return JSONObject().apply {
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("speed", if (location.hasSpeed()) location.speed.toDouble() else 0.0)
            // The speed is in m/s and is multiplied by 3.6 for km/h; for example, 2.5 m/s gives
            // 9.0.
            put("speedKmh", if (location.hasSpeed()) location.speed.toDouble() * 3.6 else 0.0)
            put("altitude", if (location.hasAltitude()) location.altitude else 0.0)
            // Putting a null value with org.json removes the key, so a missing accuracy or heading
            // leaves that field out of the row.
            put("horizontalAccuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else null)
            put("verticalAccuracy", if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else null)
            put("heading", if (heading >= 0) heading.toDouble() else null)
            put("date", dateStr)

            // Metrics
            put("totalDuration", metrics.totalDuration)
            put("totalDistance", metrics.totalDistance)
            put("maxAltitude", metrics.maxAltitude)
            put("totalAscent", metrics.totalAscent)
            put("averagePace", metrics.averagePace)
            put("realtimePace", metrics.realtimePace)
            put("averageSpeed", metrics.averageSpeed)
            put("remainTime", metrics.remainTime)
            put("maxSpeed", metrics.maxSpeed)
            put("maxPace", metrics.maxPace)
            put("averageAscent", metrics.averageAscent)
            put("cadence", metrics.cadence)
            put("kilocalories", metrics.kilocalories)

            // The optional identifiers are added only when set in currentParams.
            exerciseNo?.let { put("exerciseNo", it) }
            exerciseType?.let { put("exerciseType", it) }
            challengeNo?.let { put("challengeNo", it) }
        }
    }

    /**
     * exerciseNo 기준으로 SQLite에 위치 데이터 저장
     */
    private fun saveLocationToDatabase(jsonObject: JSONObject) {
        // Rows are stored under the current exerciseNo. Without one, the JSON is dropped.
        val curExerciseNo = exerciseNo

        // exerciseNo가 null이면 저장하지 않음
        if (curExerciseNo == null) {
            Timber.tag(logTag).d("⚠️ exerciseNo가 null - 저장 건너뜀")
            return
        }

        val jsonString = jsonObject.toString()
        if (jsonString.isEmpty()) {
            Timber.tag(logTag).d("❌ JSON 문자열이 비어있음 - 저장 건너뜀")
            return
        }

        // The save result is only logged; a failed row is not retried or queued.
        val helper = LocationDataDBHelper.getInstance(appContext)
        val success = helper.saveLocationData(curExerciseNo, jsonString)

        if (success) {
            Timber.tag(logTag).d("💾 SQLite에 위치 데이터 저장 완료 - exerciseNo: '$curExerciseNo'")
        } else {
            Timber.tag(logTag).d("❌ SQLite에 위치 데이터 저장 실패 - exerciseNo: '$curExerciseNo'")
        }
    }

    /**
     * 일시정지 처리
     */
    private fun doPause(playTts: Boolean = false) {
        // The data session pauses whether or not a cue plays. The cue also requires no group
        // exercise and a supported category.
        Timber.tag(logTag).d("doPause (playTts: $playTts)")
        ExerciseDataManager.pauseSession()
        if (playTts && !GroupExerciseDataManager.isGroupExerciseActive.value &&
            ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentParams.exerciseCategory)) {
            ttsManager?.playPauseTTS()
        }
    }

    /**
     * 재개 처리
     */
    private fun doResume(playTts: Boolean = false, missionTime: Double? = null) {
        Timber.tag(logTag).d("doResume (playTts: $playTts, missionTime: $missionTime)")
        // The new mission time is stored in currentParams and passed to resumeSession. When it is
        // null, the existing value is kept and null is passed on.
        if (missionTime != null) {
            currentParams = currentParams.copy(missionTime = missionTime)
        }
        ExerciseDataManager.resumeSession(missionTime)
        if (playTts && !GroupExerciseDataManager.isGroupExerciseActive.value &&
            ExerciseDataManager.TTS_SUPPORTED_CATEGORIES.contains(currentParams.exerciseCategory)) {
            ttsManager?.playRestartTTS()
        }
    }

    // ======= 알림용 지표 Flow =======
    data class NotificationMetrics(
        val duration: Int = 0,
        val distance: Int = 0,
        val pace: Double = 0.0,
        val totalAscent: Double = 0.0,
        val averageSpeedKmh: Double = 0.0,
        val remainTime: Int = 0
    )

    /**
     * emitUIUpdate writes this flow on every active tick, and onServiceDetached resets it; outside
     * code reads only the read-only view.
     */
    private val _notificationMetrics = MutableStateFlow(NotificationMetrics())
    val notificationMetrics: StateFlow<NotificationMetrics> = _notificationMetrics.asStateFlow()

    /**
     * 알림 권한 확인
     */
    private fun isNotificationAllowed(): Boolean {
        /**
         * On Android 13 and later, this checks the runtime POST_NOTIFICATIONS permission. Earlier
         * versions have no such permission, so the app-level notification switch is checked
         * instead.
         */
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }
    }

    /**
     * 대기 중 운동 데이터 (권한 요청 후 재시도용)
     */
    private data class PendingStart(
        val cycle: Double,
        val exerciseNo: String,
        val exerciseCategory: String,
        val missionTime: Double?,
        val missionValue: Double?,
        val challengeNo: String?,
        val gender: String?,
        val weight: Double?,
        val height: Double?,
        val onPermissionDenied: (() -> Unit)?
    )

    /**
     * "Later" (onConfirm) and closing the dialog both discard the pending start and call
     * onDismiss. "Settings" keeps pendingStart, so retryPendingStartIfNeeded can replay it when
     * the user returns.
     */
    private fun showLocationPermissionDialog(onDismiss: (() -> Unit)? = null) {
        globalDialogState.show(
            DialogData(
                title = "위치 권한이 꺼져있어요",
                message = "운동 추적을 위해서는\n설정에서 위치 권한을 허용해주세요.",
                confirmText = "나중에",
                cancelText = "설정으로 이동",
                onConfirm = {
                    pendingStart = null
                    onDismiss?.invoke()
                },
                onCancel = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package URI opens this app's own details page in system settings.
                        data = Uri.fromParts("package", appContext.packageName, null)
                        // NEW_TASK is set because the activity is started from the application
                        // context and not from an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    appContext.startActivity(intent)
                },
                onRequestExit = {
                    pendingStart = null
                    onDismiss?.invoke()
                }
            )
        )
    }

    /**
     * Same flow as the location dialog, but for the notification permission.
     */
    private fun showNotificationPermissionDialog(onDismiss: (() -> Unit)? = null) {
        globalDialogState.show(
            DialogData(
                title = "알림 권한이 꺼져있어요",
                message = "운동 추적을 위해서는\n설정에서 알림 권한을 허용해주세요.",
                confirmText = "나중에",
                cancelText = "설정으로 이동",
                onConfirm = {
                    pendingStart = null
                    onDismiss?.invoke()
                },
                onCancel = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", appContext.packageName, null)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    appContext.startActivity(intent)
                },
                onRequestExit = {
                    pendingStart = null
                    onDismiss?.invoke()
                }
            )
        )
    }

    /**
     * V2 진입점: exerciseNo 필수, 포그라운드 서비스 기반 추적
     *
     * @param gender 성별
     * @param weight 몸무게
     * @param height 키
     */
    fun startLocationTrackingV2(
        cycle: Double = 5.0,
        exerciseNo: String,
        exerciseCategory: String,
        missionTime: Double? = null,
        missionValue: Double? = null,
        challengeNo: String? = null,
        gender: String? = null,
        weight: Double? = null,
        height: Double? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        // 1. 위치 권한 체크
        val hasLocationPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Location is checked first. If both permissions are missing, only the location dialog
        // shows; the notification check runs when the start is retried.
        if (!hasLocationPermission) {
            SentryUtils.captureMessage("위치 권한 없음 - 포그라운드 서비스 시작 차단", SentryLevel.WARNING)
            // Saves every argument so the start can be replayed unchanged, including the denial
            // callback.
            pendingStart = PendingStart(
                cycle, exerciseNo, exerciseCategory,
                missionTime, missionValue, challengeNo,
                gender, weight, height, onPermissionDenied
            )
            showLocationPermissionDialog(onPermissionDenied)
            return
        }

        // 2. 알림 권한 체크
        if (!isNotificationAllowed()) {
            // Reached only when location is already granted.
            SentryUtils.captureMessage("알림 권한 없음 - 포그라운드 서비스 시작 차단", SentryLevel.WARNING)
            pendingStart = PendingStart(
                cycle, exerciseNo, exerciseCategory,
                missionTime, missionValue, challengeNo,
                gender, weight, height, onPermissionDenied
            )
            showNotificationPermissionDialog(onPermissionDenied)
            return
        }
        
        // 권한 통과 시 pendingStart 초기화
        pendingStart = null

        // The cycle becomes apiCallCycle, and exerciseType is always "exercise" on this entry
        // point.
        val params = ExerciseParams(
            apiCallCycle = cycle,
            exerciseNo = exerciseNo,
            exerciseCategory = exerciseCategory,
            missionTime = missionTime,
            missionValue = missionValue,
            challengeNo = challengeNo,
            exerciseType = "exercise",
            gender = gender,
            weight = weight,
            height = height
        )
        
        // If a session is already running, this only updates its parameters.
        startExercise(params)
    }

    /**
     * 위치 추적 일시정지 요청
     */
    fun pauseLocationTracking() {
        Timber.tag(logTag).d("⏸️ 운동 일시정지 요청")
        // Without a provider, meaning no warmup or session, the request is dropped silently.
        inputProvider?.postAction(ExerciseAction.PAUSE)
    }

    /**
     * 위치 추적 재개 요청
     * - 수동 일시정지 플래그 해제
     */
    fun resumeLocationTracking(missionTime: Double? = null) {
        Timber.tag(logTag).d("▶️ 운동 재개 요청 (missionTime: $missionTime)")
        // missionTime travels as the action's extra and reaches doResume through handleAction.
        inputProvider?.postAction(ExerciseAction.RESUME, missionTime)
    }
    
    // GPS 워밍업 시작
    fun startGpsWarmup(onPermissionDenied: (() -> Unit)? = null) {
        // 위치 권한 체크
        val hasPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        // Unlike startLocationTrackingV2, warmup shows no dialog and saves no pending start. Only
        // a missing location permission calls onPermissionDenied.
        if (!hasPermission) {
            Timber.tag("[Location]").d("GPS 워밍업 스킵: 위치 권한 없음")
            onPermissionDenied?.invoke()
            return
        }
        
        // 알림 권한 체크
        if (!isNotificationAllowed()) {
            Timber.tag("[Location]").d("GPS 워밍업 스킵: 알림 권한 없음")
            // A missing notification permission skips warmup without calling onPermissionDenied.
            return
        }
        
        try { 
            // Any exception from startWarmup is logged and swallowed, so a failed warmup never
            // stops the caller.
            startWarmup() 
        } catch (e: Exception) { 
            Timber.tag("[Location]").d("GPS 워밍업 시작 실패: ${e.message}")
        }
    }
}
