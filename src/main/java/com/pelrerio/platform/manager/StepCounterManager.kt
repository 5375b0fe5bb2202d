package com.pelrerio.platform.manager

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.pelrerio.platform.database.StepDataDBHelper
import com.pelrerio.platform.model.StepCounterData
import com.pelrerio.platform.service.StepCounterForegroundService
import com.pelrerio.platform.worker.StepCounterWorker
import com.dortalor.basic2.utils.Debug

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 걸음수 측정 관련 기능을 담당하는 매니저 클래스
 * 센서 등록, 데이터 처리, 포그라운드 서비스와의 연동을 관리
 */
class StepCounterManager(
    private val context: Context
) : SensorEventListener {

    companion object {
        @Volatile
        private var INSTANCE: StepCounterManager? = null

        /**
         * StepCounterManager 싱글톤 인스턴스 가져오기
         * @param context Context (Application Context로 보관됨)
         * @return StepCounterManager 인스턴스
         */
        fun getInstance(context: Context): StepCounterManager {
            // This is double-checked locking. The @Volatile INSTANCE lets the unsynchronized first
            // read see a fully built instance, and the second check inside the lock prevents two
            // instances from being created.
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so that the singleton never holds an Activity.
                INSTANCE ?: StepCounterManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // 센서 관련 변수들
    private var sensorManager: SensorManager? = null
    private var stepCounterSensor: Sensor? = null

    // 포그라운드 서비스에서 센서 데이터를 받을지 여부
    private var isForegroundListening = false

    // 배터리 최적화 상태 확인용 PowerManager
    private var powerManager: PowerManager? = null

    // 걸음수 데이터베이스 헬퍼
    private var stepDataDBHelper: StepDataDBHelper? = null

    // 테스트 모드 플래그
    @Volatile
    private var isTestMode = false

    init {
        // The sensor and PowerManager are initialized before the DB helper. The constructor also
        // runs the battery optimization check, so it may show a prompt through
        // BatteryOptimizationHelper.
        initializeSensor()
        initializePowerManager()
        // 데이터베이스 헬퍼 초기화
        stepDataDBHelper = StepDataDBHelper.getInstance(context)
        Debug.printLog("###", "StepCounterManager 초기화 완료")
    }

    /**
     * 테스트 모드 설정 (테스트 시 서비스 시작 방지)
     * @param enabled 테스트 모드 여부
     */
    fun setTestMode(enabled: Boolean) {
        isTestMode = enabled
        Debug.printLog("###", "StepCounterManager 테스트 모드: $enabled")
    }

    /**
     * 센서 초기화
     */
    private fun initializeSensor() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepCounterSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        
        if (stepCounterSensor != null) {
            Debug.printLog("###", "✅ STEP_COUNTER 센서 사용 가능")
        } else {
            Debug.printLog("###", "❌ STEP_COUNTER 센서 사용 불가능")
        }
    }

    /**
     * PowerManager 초기화
     */
    private fun initializePowerManager() {
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // 배터리 최적화 상태 확인
        checkBatteryOptimizationStatus()
    }

    /**
     * 배터리 최적화 상태 확인
     * 
     * 배터리 최적화가 활성화된 경우 사용자에게 해제를 요청
     */
    private fun checkBatteryOptimizationStatus() {
        try {
            // The property is copied to a local so that the smart cast holds after the null check.
            val privatePowerManager = powerManager
            if (privatePowerManager == null) {
                Debug.printLog("###", "❌ PowerManager가 초기화되지 않았습니다 (StepCounterManager)")
                return
            }

            // 배터리 최적화 비활성화 확인
            val isIgnoringBatteryOptimizations = privatePowerManager.isIgnoringBatteryOptimizations(context.packageName)

            if (!isIgnoringBatteryOptimizations) {
                Debug.printLog("###", "⚠️ 배터리 최적화가 활성화되어 있습니다 (StepCounterManager)")
                Debug.printLog("###", "   서비스가 시스템에 의해 종료될 수 있습니다")
                Debug.printLog("###", "   배터리 최적화 해제를 자동으로 요청합니다")

                // 배터리 최적화 해제 요청
                BatteryOptimizationHelper.showIfNeeded(context)
            } else {
                Debug.printLog("###", "✅ 배터리 최적화가 해제되어 있습니다 (StepCounterManager)")
            }
            
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 상태 확인 실패 (StepCounterManager): ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 걸음수 측정 시작 (포그라운드 서비스를 통한 측정)
     * - 서비스가 이미 실행 중이면 아무것도 하지 않음
     * - 시작 실패 시 주기 작업으로 대체
     */
    fun startStepCounting() {
        // 테스트 모드에서는 서비스 시작 방지
        if (isTestMode) {
            Debug.printLog("###", "테스트 모드 - 서비스 시작 차단됨")
            return
        }
        
        // Even when the service start fails, the fallback WorkManager job is still scheduled from
        // the catch block below.
        try {
            Debug.printLog("###", "포그라운드 서비스를 통한 걸음수 측정 시작")
            
            // 배터리 최적화 상태 확인
            checkBatteryOptimizationStatus()

            // 포그라운드 서비스가 이미 실행 중인지 확인
            if (isStepCounterServiceRunning()) {
                Debug.printLog("###", "걸음수 측정 서비스가 이미 실행 중입니다")
                return
            }
            
            // 기준점 설정 (포그라운드 서비스에서도 사용)
            updateStepCount()
            
            // 포그라운드 서비스 시작
            StepCounterForegroundService.startService(context)
            
            Debug.printLog("###", "✅ 포그라운드 걸음수 측정 서비스 시작 완료")
        } catch (e: Exception) {
            Debug.printLog("###", "포그라운드 걸음수 측정 시작 실패: ${e.message}")
            e.printStackTrace()
            // 폴백: WorkManager로 대체 시도
            StepCounterWorker.schedulePeriodicWork(context)
        }
    }

    /**
     * 걸음수 측정 중지 (포그라운드 서비스를 통한 중지)
     */
    fun stopStepCounting() {
        try {
            Debug.printLog("###", "포그라운드 서비스를 통한 걸음수 측정 중지")
            
            // 포그라운드 서비스 중지
            StepCounterForegroundService.stopService(context)
        } catch (e: Exception) {
            Debug.printLog("###", "포그라운드 걸음수 측정 중지 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 실시간 걸음수 측정을 위한 센서 리스너 시작
     */
    fun startForegroundListening() {
        // Registering twice would add duplicate event delivery, so a repeated call is ignored
        // while listening is active.
        if (isForegroundListening) {
            Debug.printLog("###", "이미 포그라운드 리스닝 중입니다")
            return
        }
        
        // 권한 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어서 포그라운드 리스닝을 시작할 수 없습니다")
                return
            }
        }
        
        if (stepCounterSensor != null && sensorManager != null) {
            // SENSOR_DELAY_UI is only a rate hint. For a step counter, events normally arrive when
            // the count changes.
            val registered = sensorManager!!.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_UI)
            if (registered) {
                // The flag is set only after registration succeeds, so stopForegroundListening
                // never tries to unregister a listener that was never added.
                isForegroundListening = true
                Debug.printLog("###", "✅ 포그라운드 실시간 걸음수 측정 시작")
            } else {
                Debug.printLog("###","❌ 포그라운드 센서 리스너 등록 실패")
            }
        } else {
            Debug.printLog("###","❌ STEP_COUNTER 센서를 사용할 수 없습니다")
        }
    }
    
    /**
     * 포그라운드 서비스에서 센서 리스너 중지
     */
    fun stopForegroundListening() {
        if (!isForegroundListening) {
            Debug.printLog("###", "포그라운드 리스닝이 실행중이 아닙니다")
            return
        }
        
        // unregisterListener(this) removes this manager from every sensor it is registered for.
        // The one-time listeners are separate objects and are not affected.
        sensorManager?.unregisterListener(this)
        isForegroundListening = false
        Debug.printLog("###", "✅ 포그라운드 실시간 걸음수 측정 중지")
    }

    /**
     * 걸음수 1회 업데이트 (센서 값을 한 번만 읽어 처리)
     */
    fun updateStepCount() {
        // Android 10+ 에서는 ACTIVITY_RECOGNITION 런타임 권한 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어서 걸음수 업데이트를 건너뜁니다")
                return
            }
        }
        if (stepCounterSensor != null && sensorManager != null) {
            // 단일 센서 이벤트만 수신하기 위한 리스너
            val oneTimeListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    event?.let {
                        if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                            // The sensor value is a float total, and converting it to Long drops
                            // any fraction.
                            val totalSteps = it.values[0].toLong()
                            processStepCount(totalSteps)
                            // 1회 수신 후 즉시 해제하여 누수 방지
                            sensorManager?.unregisterListener(this)
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }

            // 임시 등록 (빠른 업데이트 시도)
            sensorManager!!.registerListener(oneTimeListener, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST)

            // 방어적 타임아웃 해제 (1초 후 해제)
            Handler(Looper.getMainLooper()).postDelayed({
                // This unregisters the listener even if no event arrived within 1000 ms. If an
                // event did arrive, the listener already removed itself and this second call has
                // no further effect.
                sensorManager?.unregisterListener(oneTimeListener)
            }, 1000)
        } else {
            Debug.printLog("###","❌ STEP_COUNTER 센서를 사용할 수 없습니다")
        }
    }

    /**
     * 걸음수 처리
     * @param totalSteps 시스템에서 제공된 총 걸음수
     */
    internal fun processStepCount(totalSteps: Long) {
        try {
            val todayDate = getTodayDate()
            // SharedPreferences를 사용하여 기준점 관리
            var sharedPreferences = context.getSharedPreferences("step_counter_prefs", Context.MODE_PRIVATE)
            var data = StepCounterData.load(sharedPreferences)
            
            // 날짜가 변경되었거나 첫 실행인 경우 기준점 설정
            if (data.baseSteps == -1L || data.lastDate != todayDate) {
                data = StepCounterData(
                    baseSteps = totalSteps,
                    lastDate = todayDate,
                    todaySteps = 0
                )
                data.save(sharedPreferences)
                Debug.printLog("###", "새로운 기준점 설정: ${data.baseSteps} (날짜: $todayDate)")
            } else {
                // 재부팅 등으로 센서 누적값이 초기화된 경우 저장된 오늘 걸음수에 이어서 계산
                val savedSteps = stepDataDBHelper?.getStepsByDate(todayDate) ?: 0
                if (totalSteps - data.baseSteps < savedSteps) {
                    data = data.copy(baseSteps = totalSteps - savedSteps)
                    data.save(sharedPreferences)
                    Debug.printLog("###", "센서 초기화 감지, 기준점 재설정: ${data.baseSteps}")
                }
            }
            
            // 오늘 걸음수 계산 (현재 총 걸음수 - 기준점)
            val todaySteps = ((totalSteps - data.baseSteps).toInt()).coerceAtLeast(0)
            data = data.copy(todaySteps = todaySteps)
            
            // 데이터베이스에 걸음수 저장
            stepDataDBHelper?.saveStepData(todayDate, todaySteps)

            Debug.printLog("###", "📊 걸음수 업데이트 - 총걸음수: $totalSteps, 기준점: ${data.baseSteps}, 오늘걸음수: ${data.todaySteps}")

            // 포그라운드 서비스 알림 업데이트
            updateForegroundServiceNotification(data.todaySteps)
            
        } catch (e: Exception) {
            Debug.printLog("###", "걸음수 처리 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 포그라운드 서비스 알림 업데이트
     */
    private fun updateForegroundServiceNotification(steps: Int) {
        try {
            // The notification update is sent only while the service reports itself running.
            // Calling startForegroundService on a stopped service would start it again and require
            // a startForeground call.
            if (StepCounterForegroundService.isRunning()) {
                // Intent를 통해 서비스에 업데이트 요청
                val intent = Intent(context, StepCounterForegroundService::class.java).apply {
                    action = "UPDATE_NOTIFICATION"
                    putExtra("steps", steps)
                }
                // startForegroundService requires API 26 or higher. Here it delivers the
                // UPDATE_NOTIFICATION action with the steps extra to the service.
                context.startForegroundService(intent)
                Debug.printLog("###", "✅ Foreground Service 알림 업데이트 요청: $steps 걸음")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ Foreground Service 알림 업데이트 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 오늘 날짜를 yyyy-MM-dd 형식으로 반환 (한국 시간대)
     */
    private fun getTodayDate(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The day boundary is fixed to Asia/Seoul regardless of the device time zone, so the
        // baseline resets at Seoul midnight. The DB helper's own getTodayDate() is used for reads,
        // and the two dates must agree for getTodaySteps to find the saved row.
        sdf.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        return sdf.format(Date())
    }

    // SensorEventListener 구현
    override fun onSensorChanged(event: SensorEvent?) {
        // The isForegroundListening guard drops events that are still delivered after
        // stopForegroundListening has cleared the flag.
        if (isForegroundListening && event != null && event.sensor.type == Sensor.TYPE_STEP_COUNTER) {
            val totalSteps: Long = event.values[0].toLong()
            Debug.printLog("###", "🔄 포그라운드 걸음수 센서 값 수신1: $totalSteps")
            processStepCount(totalSteps)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Debug.printLog("###", "걸음수 센서 정확도 변경: ${sensor?.name}, accuracy: $accuracy")
    }

    /**
     * 오늘 걸음수 가져오기
     * @return 오늘 걸음수
     */
    fun getTodaySteps(): Int {
        // When the DB helper is null the date falls back to an empty string, and the result is 0
        // because of the outer elvis.
        val todayDate = stepDataDBHelper?.getTodayDate() ?: ""
        return stepDataDBHelper?.getStepsByDate(todayDate) ?: 0
    }

    /**
     * 특정 기간의 걸음수 데이터 가져오기
     * @param startDate 시작 날짜 (yyyy-MM-dd)
     * @param endDate 종료 날짜 (yyyy-MM-dd)
     * @return 기간별 걸음수 데이터 리스트
     */
    fun getStepsByDateRange(startDate: String, endDate: String): List<Map<String, Any>> {
        return stepDataDBHelper?.getStepsByDateRange(startDate, endDate) ?: emptyList()
    }

    /**
     * 센서 사용 가능 여부 확인
     * @return 센서 사용 가능 여부
     */
    fun isStepCounterAvailable(): Boolean {
        // This only reports whether the device has the sensor. It does not check the runtime
        // permission.
        return stepCounterSensor != null
    }
    
    /**
     * 포그라운드 서비스가 실행 중인지 확인
     * @return 포그라운드 서비스 실행 여부
     */
    fun isStepCounterServiceRunning(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The service is matched by class name, so the result reflects whether this process's
        // service is registered with the system, not whether it is in the foreground.
        @Suppress("DEPRECATION")
        for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (StepCounterForegroundService::class.java.name == service.service.className) {
                Debug.printLog("###", "걸음수 측정 서비스가 실행 중입니다")
                return true
            }
        }
        
        Debug.printLog("###", "걸음수 측정 서비스가 실행 중이 아닙니다")
        return false
    }
    
    /**
     * 서비스 상태 확인 및 자동 재시작
     * 서비스가 중지된 경우 자동으로 재시작하며, 배터리 최적화 상태도 함께 확인
     */
    fun checkAndRestartService() {
        try {
            // 배터리 최적화 상태 확인
            checkBatteryOptimizationStatus()
            
            // 포그라운드 서비스가 중지되어 있는지 확인
            if (!isStepCounterServiceRunning()) {
                Debug.printLog("###", "걸음수 측정 서비스가 중지되어 재시작합니다")
                startStepCounting()
            } else {
                Debug.printLog("###", "걸음수 측정 서비스가 정상 실행 중입니다")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "서비스 상태 확인 실패: ${e.message}")
            e.printStackTrace()
            // 폴백: WorkManager로 대체 시도
            StepCounterWorker.schedulePeriodicWork(context)
        }
    }
    
    /**
     * 서비스 상태 정보 반환
     * @return 서비스 상태 정보
     */
    fun getServiceStatus(): Map<String, Any> {
        return mapOf(
            "isServiceRunning" to isStepCounterServiceRunning(),
            "isForegroundListening" to isForegroundListening,
            "isStepCounterAvailable" to isStepCounterAvailable(),
            "hasActivityRecognitionPermission" to hasActivityRecognitionPermission()
        )
    }
    
    /**
     * StepCounter 서비스 복구
     * 포그라운드 서비스가 중지된 경우 재시작
     */
    fun restoreStepCounterService() {
        try {
            Debug.printLog("###", "StepCounter 서비스 복구 프로세스 시작")
            
            // ACTIVITY_RECOGNITION 권한 확인
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasActivityRecognitionPermission()) {
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어 서비스를 복구할 수 없습니다")
                return
            }
            
            // 포그라운드 서비스가 중지되어 있는지 확인
            if (!isStepCounterServiceRunning()) {
                Debug.printLog("###", "걸음수 측정 서비스가 중지되어 재시작합니다 (복구)")
                startStepCounting()
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ StepCounter 서비스 복구 실패: ${e.message}")
            e.printStackTrace()
            // 폴백: WorkManager로 대체 시도
            StepCounterWorker.schedulePeriodicWork(context)
        }
    }
    
    /**
     * ACTIVITY_RECOGNITION 권한 확인
     */
    private fun hasActivityRecognitionPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context, 
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 29 activity recognition is not a runtime permission, so the step counter
            // needs no grant.
            true // Android 10 미만에서는 권한 불필요
        }
    }
}
