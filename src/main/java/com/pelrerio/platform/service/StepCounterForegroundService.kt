package com.pelrerio.platform.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pelrerio.platform.R
import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.model.StepCounterData
import com.dortalor.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 걸음수 측정 포그라운드 서비스
 * - TYPE_STEP_COUNTER 센서 리스너 등록
 * - 걸음수 계산 및 저장 수행
 * - 포그라운드 서비스 알림 표시
 * - START_STICKY로 시스템 종료 시 자동 재시작
 */
class StepCounterForegroundService : Service(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var stepCounterSensor: Sensor? = null
    private var powerManager: PowerManager? = null
    private var stepDataDBHelper: StepDataDBHelper? = null
    private var isListening = false

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "step_counter_channel"
        private const val CHANNEL_NAME = "걸음수 측정"
        const val PREF_STEP_COUNTER = "step_counter_prefs"
        // 서비스 실행 상태 확인용 변수
        @Volatile
        private var isRunning = false

        /**
         * 서비스가 현재 실행 중인지 확인
         */
        fun isRunning() = isRunning

        /**
         * 서비스 시작
         * 예외 발생 시 WorkManager로 대체하여 주기적 체크 예약
         */
        fun startService(context: Context) {
            // startForegroundService can throw when the app is not allowed to start a foreground
            // service from the background; the periodic worker then takes over checking.
            try {
                val intent = Intent(context, StepCounterForegroundService::class.java)
                context.startForegroundService(intent)
            } catch (e: Exception) {
                // 서비스 시작 실패 시 예외를 로깅하고 WorkManager로 대체
                Debug.printLog("###", "StepCounter 서비스 시작 실패: ${e.javaClass.simpleName}: ${e.message}")
                e.printStackTrace()
                // WorkManager로 주기적 체크 예약
                com.pelrerio.platform.worker.StepCounterWorker.schedulePeriodicWork(context)
            }
        }

        /**
         * 서비스 중지
         */
        fun stopService(context: Context) {
            val intent = Intent(context, StepCounterForegroundService::class.java)
            context.stopService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // 서비스 실행 상태 설정
        isRunning = true
        Debug.printLog("###", "StepCounterForegroundService onCreate - isRunning=true")

        // 초기화
        stepDataDBHelper = StepDataDBHelper.getInstance(this)
        initializeSensor()
        initializePowerManager()

        // 알림 채널 생성
        createNotificationChannel()

        // 포그라운드 서비스 시작
        startForegroundService()

        // 센서 리스너 등록
        startStepCounting()

        // WorkManager 주기적 모니터링 스케줄링 (센서 등록 시도 후 실행)
        com.pelrerio.platform.worker.StepCounterWorker.schedulePeriodicWork(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Debug.printLog("###", "StepCounterForegroundService onStartCommand - 서비스 시작/재시작")
        Debug.printLog("###", "flags: $flags, startId: $startId")

        // PowerManager 재초기화 (null 체크)
        if (powerManager == null) {
            initializePowerManager()
        }

        // 알림 업데이트 요청 처리
        if (intent?.action == "UPDATE_NOTIFICATION") {
            val steps = intent.getIntExtra("steps", 0)
            Debug.printLog("###", "📲 알림 업데이트 요청 수신: $steps 걸음")
            ensureNotificationVisible(steps)
        }

        // 명시적 종료 요청 처리
        if (intent?.action == "STOP_SERVICE") {
            Debug.printLog("###", "🛑 외부 요청에 의해 서비스 종료됨")
            stopSelf()
            return START_NOT_STICKY
        }

        // 센서 리스너가 등록되지 않은 경우 재등록
        if (!isListening) {
            startStepCounting()
        }

        // START_STICKY: 시스템이 서비스를 종료해도 자동 재시작
        Debug.printLog("###", "START_STICKY 반환 - 시스템 종료 시 자동 재시작")
        // START_STICKY makes the system recreate the service after killing it, delivering a null
        // intent, which the null-safe action checks handle.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        // 서비스 실행 상태 해제
        isRunning = false
        Debug.printLog("###", "StepCounterForegroundService onDestroy - isRunning=false")

        // 센서 리스너 해제
        stopStepCounting()

        // WorkManager 주기적 작업 예약
        com.pelrerio.platform.worker.StepCounterWorker.schedulePeriodicWork(applicationContext)
    }

    /**
     * 알림 채널 생성 (Android 8.0+)
     * - 소리/진동 비활성화
     */
    private fun createNotificationChannel() {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
            description = "걸음수 측정을 위한 포그라운드 서비스"
            setShowBadge(false)

            // 소리/진동 비활성화
            enableLights(false)
            enableVibration(false)
            setBypassDnd(false)
            setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC)

            // 소리 명시적 비활성화
            setSound(null, null)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * PendingIntent 생성
     */
    private fun createPendingIntent(): PendingIntent {
        // Prefer the app launcher intent; the explicit MainActivity intent is used only when the
        // package has no launch intent.
        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, com.pelrerio.platform.activity.MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+; request code 0 with
        // UPDATE_CURRENT reuses one intent for every notification rebuild.
        return PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 현재 저장된 걸음수 조회 후 서비스 시작
     */
    private fun startForegroundService() {
        val todayDate = getTodayDate()
        val currentSteps = stepDataDBHelper?.getStepsByDate(todayDate) ?: 0

        // 저장된 걸음수로 알림 생성
        val notification = createStepNotification(currentSteps)

        // Must run within the time limit after startForegroundService, otherwise the system
        // throws; on failure the worker is scheduled as a fallback and the service stops itself.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 a foreground service type must be passed, and it has to match
                // the type declared for this service; health fits step counting.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            Debug.printLog("###", "✅ 포그라운드 서비스 시작됨 - 저장된 걸음수: $currentSteps")
        } catch (e: Exception) {
            Debug.printLog("###", "startForeground 실패: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
            // WorkManager로 주기적 체크 예약 후 서비스 종료
            com.pelrerio.platform.worker.StepCounterWorker.schedulePeriodicWork(applicationContext)
            stopSelf()
        }
    }

    /**
     * 걸음수 알림 생성
     */
    private fun createStepNotification(steps: Int): android.app.Notification {

        val pendingIntent = createPendingIntent()

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_pelrerio)
            .setContentTitle("오늘의 걸음수")
            // 알림 본문을 단순 텍스트로 표시
            .setContentText("$steps 걸음")
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // 사용자가 스와이프해서 제거할 수 없도록
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // 잠금 화면 표시
            .setOnlyAlertOnce(true)  // 소리/진동 한 번만 (처음 알림 생성 시에만)
            .setSilent(true)  // 무음 설정 (모든 상황에서 소리 없음)
            .setGroup("com.pelrerio.platform.FOREGROUND_SERVICE_GROUP")
            .setSortKey("2")
            .setShowWhen(false)

        // Requesting promotion as a live ongoing notification is only available on API 36 and
        // later.
        if (Build.VERSION.SDK_INT >= 36) {
            builder.setRequestPromotedOngoing(true)
        }

        val notification = builder.build()

        return notification
    }

    /**
     * 걸음수 알림 갱신
     */
    private fun updateNotification(steps: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createStepNotification(steps))
    }

    /**
     * 센서 초기화
     */
    private fun initializeSensor() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepCounterSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepCounterSensor != null) {
            Debug.printLog("###", "✅ STEP_COUNTER 센서 사용 가능 (ForegroundService)")
        } else {
            Debug.printLog("###", "❌ STEP_COUNTER 센서 사용 불가능 (ForegroundService)")
        }
    }

    /**
     * PowerManager 초기화 및 배터리 최적화 상태 확인
     */
    private fun initializePowerManager() {
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        checkBatteryOptimizationStatus()
    }

    /**
     * 배터리 최적화 상태 확인
     */
    private fun checkBatteryOptimizationStatus() {
        try {
            val powerMgr = powerManager
            if (powerMgr == null) {
                Debug.printLog("###", "❌ PowerManager가 초기화되지 않았습니다")
                return
            }

            if (powerMgr.isIgnoringBatteryOptimizations(packageName)) {
                Debug.printLog("###", "✅ 배터리 최적화가 해제되어 있습니다 (StepCounterForegroundService)")
            } else {
                Debug.printLog("###", "⚠️ 배터리 최적화가 활성화되어 있습니다 (StepCounterForegroundService)")
                Debug.printLog("###", "   서비스가 시스템에 의해 종료될 수 있습니다")
                Debug.printLog("###", "   앱을 다시 열면 배터리 최적화 해제 다이얼로그가 표시됩니다")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 상태 확인 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 걸음수 측정 시작
     * ACTIVITY_RECOGNITION 권한 체크 포함
     */
    private fun startStepCounting() {
        // registerListener is guarded by this flag so that repeated onStartCommand calls do not
        // register the same listener twice.
        if (isListening) {
            Debug.printLog("###", "이미 걸음수 센서 리스닝 중입니다")
            return
        }

        // 배터리 최적화 상태 재확인
        checkBatteryOptimizationStatus()

        // ACTIVITY_RECOGNITION 권한 확인
        // Android 10 (API 29)부터 ACTIVITY_RECOGNITION 권한 필요
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Without ACTIVITY_RECOGNITION on API 29+, the step sensor delivers no events, so
            // registration is skipped and isListening stays false; a later onStartCommand retries.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 권한이 없으면 로그만 남기고 등록을 건너뜀
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어서 포그라운드 센서 등록을 건너뛰었습니다")
                return
            }
        }

        // If the device has no step counter sensor, nothing is registered and the service keeps
        // running with only the notification.
        stepCounterSensor?.let { sensor ->
            sensorManager?.let { manager ->
                val success = manager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI  // UI 업데이트에 적합한 주기 (60ms)
                )
                if (success) {
                    isListening = true
                    Debug.printLog("###", "✅ 포그라운드 걸음수 센서 리스너 등록 완료")
                } else {
                    Debug.printLog("###", "❌ 포그라운드 센서 리스너 등록 실패")
                }
            }
        } ?: run {
            Debug.printLog("###", "❌ STEP_COUNTER 센서를 사용할 수 없습니다")
        }
    }

    /**
     * 걸음수 측정 중지
     */
    private fun stopStepCounting() {
        if (!isListening) {
            return
        }

        sensorManager?.unregisterListener(this)
        isListening = false
        Debug.printLog("###", "✅ 포그라운드 걸음수 센서 리스너 해제 완료")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                // The sensor delivers the cumulative count as a float in values[0]; it is
                // truncated to a whole number of steps before the difference against the base is
                // taken.
                val stepCounterValue = it.values[0].toLong()
                Debug.printLog("###", "🔍 포그라운드 걸음수 센서 값 수신2: $stepCounterValue")
                processStepCount(stepCounterValue)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Debug.printLog("###", "포그라운드 센서 정확도 변경: ${sensor?.name}, accuracy: $accuracy")
    }

    /**
     * 걸음수 처리 및 저장
     */
    private fun processStepCount(totalSteps: Long) {
        try {
            val todayDate = getTodayDate()
            val prefs = getSharedPreferences(PREF_STEP_COUNTER, MODE_PRIVATE)

            // 저장된 StepCounterData 불러오기
            var stepCounterData = StepCounterData.load(prefs)

            // 기준점이 없거나 날짜가 변경된 경우에만 기준점 재설정
            if (stepCounterData.baseSteps == -1L || stepCounterData.lastDate != todayDate) {
                // The step counter reports a running total since boot, so the first reading of a
                // day (or with no stored base) becomes the zero point and today's count starts at
                // 0. A date change restarts it here.
                stepCounterData = StepCounterData(totalSteps, todayDate, 0)
                // 기준점 설정 시 즉시 저장
                stepCounterData.save(prefs)
                Debug.printLog("###", "포그라운드 서비스에서 새로운 기준점 설정: ${stepCounterData.baseSteps} (날짜: $todayDate)")
            } else if (totalSteps < stepCounterData.baseSteps) {
                // 재부팅으로 누적값이 기준점보다 작아진 경우: 오늘 저장된 걸음수를 이어서 기준점 재설정
                val savedSteps = stepDataDBHelper?.getStepsByDate(todayDate) ?: 0
                stepCounterData = StepCounterData(totalSteps - savedSteps, todayDate, savedSteps)
                stepCounterData.save(prefs)
                Debug.printLog("###", "재부팅 감지 - 기준점 재설정: ${stepCounterData.baseSteps} (날짜: $todayDate)")
            } else {
                // 기준점 대비 오늘 걸음 수 계산
                stepCounterData = stepCounterData.copy(
                    todaySteps = (totalSteps - stepCounterData.baseSteps).toInt().coerceAtLeast(0)
                )
            }

            // DB에 저장
            stepDataDBHelper?.saveStepData(todayDate, stepCounterData.todaySteps)

            Debug.printLog("###", "📊 포그라운드 걸음수 업데이트 - 총걸음수: $totalSteps, 기준점: ${stepCounterData.baseSteps}, 오늘걸음수: ${stepCounterData.todaySteps}")

            // 알림 업데이트 (사라진 경우 다시 표시)
            ensureNotificationVisible(stepCounterData.todaySteps)

        } catch (e: Exception) {
            Debug.printLog("###", "포그라운드 걸음수 처리 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 오늘 날짜 가져오기 (yyyy-MM-dd 형식)
     * 한국 시간대 기준
     */
    private fun getTodayDate(): String {
        // The date key is always computed in Asia/Seoul, so the daily reset happens at Korean
        // midnight whatever the device time zone is, and the stored lastDate and DB keys stay
        // comparable.
        val koreaTimeZone = TimeZone.getTimeZone("Asia/Seoul")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            timeZone = koreaTimeZone
        }
        return dateFormat.format(Date())
    }

    /**
     * 알림이 표시되도록 보장
     * 알림이 사라진 경우 다시 표시
     */
    private fun ensureNotificationVisible(steps: Int) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // If the user or the system removed the foreground notification, a plain notify would
            // not restore foreground status, so the missing case calls startForeground again with
            // the same id.
            val activeNotifications = notificationManager.getActiveNotifications()
            var found = false
            for (sbn in activeNotifications) {
                if (sbn.getId() == NOTIFICATION_ID) {
                    found = true
                    break
                }
            }

            if (found) {
                Debug.printLog("###", "🔄 알림 업데이트: $steps 걸음")
                notificationManager.notify(NOTIFICATION_ID, createStepNotification(steps))
            } else {
                Debug.printLog("###", "⚠️ 알림이 사라졌습니다. 다시 표시합니다.")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID,
                        createStepNotification(steps),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    )
                } else {
                    startForeground(NOTIFICATION_ID, createStepNotification(steps))
                }
            }
        } catch (e: Exception) {
            Debug.printLog("###", "알림 업데이트 실패: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
        }
    }
}
