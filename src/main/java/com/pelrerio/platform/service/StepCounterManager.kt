/*
 * Tracks daily step counts from the device's cumulative step-counter sensor and keeps one total
 * per day in the step database. A process-wide singleton owns the sensor registrations. Readings
 * come either from a one-shot listener (updateStepCount) or from a continuous listener used while
 * the app is open, and both feed processStepCount. processStepCount turns the cumulative value
 * into today's steps using a baseline and date kept in shared preferences, saves the result, and
 * asks the running foreground service to refresh its notification. Starting, restarting and status
 * checks all look the service up in the running-services list.
 */
package com.pelrerio.platform.service

import android.Manifest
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
import com.pelrerio.platform.dialog.BatteryOptimizationDialog
import com.dortalor.basic2.utils.Debug
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 백그라운드에서 걸음수 감지하는 매니저 클래스
 */
class StepCounterManager(private val context: Context) : SensorEventListener {

    /**
     * Set once in init. stepCounterSensor stays null on devices without a step counter, and every
     * registration path checks it before registering.
     */
    private var sensorManager: SensorManager? = null
    private var stepCounterSensor: Sensor? = null
    private var stepDataDBHelper: StepDataDBHelper? = null
    /**
     * True only while this object is registered as a continuous listener. It blocks a second
     * registration and makes onSensorChanged drop events at other times.
     */
    private var isForegroundListening = false
    private var powerManager: PowerManager? = null

    companion object {
        /**
         * Volatile so that the unsynchronized first read in getInstance sees an instance published
         * by another thread.
         */
        @Volatile
        private var INSTANCE: StepCounterManager? = null

        /**
         * Double-checked locking creates at most one instance. It stores the application context,
         * so the singleton does not keep the caller's Activity alive.
         */
        fun getInstance(context: Context): StepCounterManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: StepCounterManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * The power check may show the battery dialog during construction. The database helper is
     * assigned last, and nothing before it uses the helper.
     */
    init {
        initializeSensor()
        initializePowerManager()
        stepDataDBHelper = StepDataDBHelper.getInstance(context)
        Debug.printLog("###", "StepCounterManager 초기화 완료")
    }

    private fun initializeSensor() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepCounterSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

        if (stepCounterSensor != null) {
            Debug.printLog("###", "✅ STEP_COUNTER 센서 사용 가능")
        } else {
            Debug.printLog("###", "❌ STEP_COUNTER 센서 사용 불가능")
        }
    }

    private fun initializePowerManager() {
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        checkBatteryOptimizationStatus()
    }

    /**
     * 배터리 최적화 상태 확인
     */
    private fun checkBatteryOptimizationStatus() {
        // Reached from init, startStepCounting and checkAndRestartService, so showIfNeeded is
        // called on each of those while optimization stays enabled; any exception is logged and
        // swallowed.
        try {
            val powerManager = this.powerManager
            if (powerManager == null) {
                Debug.printLog("###", "❌ PowerManager가 초기화되지 않았습니다 (StepCounterManager)")
                return
            }

            val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)

            if (isIgnoringBatteryOptimizations) {
                Debug.printLog("###", "✅ 배터리 최적화가 해제되어 있습니다 (StepCounterManager)")
            } else {
                Debug.printLog("###", "⚠️ 배터리 최적화가 활성화되어 있습니다 (StepCounterManager)")
                Debug.printLog("###", "   서비스가 시스템에 의해 종료될 수 있습니다")
                Debug.printLog("###", "   배터리 최적화 해제를 자동으로 요청합니다")
                // 공용 다이얼로그 유틸 호출
                BatteryOptimizationDialog.showIfNeeded(context)
            }

        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 상태 확인 실패 (StepCounterManager): ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 걸음수 감지 시작
     */
    fun startStepCounting() {
        // Seeds today's record with a one-shot reading before starting the service, and skips both
        // when the service already runs. The reading arrives asynchronously, so processStepCount
        // may run after this method returns.
        try {
            Debug.printLog("###", "포그라운드 서비스를 통한 걸음수 측정 시작")

            // 배터리 최적화 상태 확인
            checkBatteryOptimizationStatus()

            // 이미 백그라운드 서비스가 실행중인지 확인
            if (isStepCounterServiceRunning()) {
                Debug.printLog("###", "걸음수 측정 서비스가 이미 실행 중입니다")
                return
            }

            // 오늘 날짜 데이터 확인 및 생성
            updateStepCount()

            // 백그라운드 서비스 시작
            StepCounterForegroundService.startService(context)
            Debug.printLog("###", "✅ 포그라운드 걸음수 측정 서비스 시작 완료")

        } catch (e: Exception) {
            Debug.printLog("###", "포그라운드 걸음수 측정 시작 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 걸음수 감지 중지
     */
    fun stopStepCounting() {
        try {
            Debug.printLog("###", "포그라운드 서비스를 통한 걸음수 측정 중지")
            StepCounterForegroundService.stopService(context)
        } catch (e: Exception) {
            Debug.printLog("###", "포그라운드 걸음수 측정 중지 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 포그라운드 리스너 시작 (앱이 실행중일 때)
     */
    fun startForegroundListening() {
        // The flag is set only when registration succeeds, so a failed attempt can be retried by
        // calling this method again.
        if (isForegroundListening) {
            Debug.printLog("###", "이미 포그라운드 리스닝 중입니다")
            return
        }

        // 권한 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q) onward, so the
            // check is skipped on older versions.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어서 포그라운드 리스닝을 시작할 수 없습니다")
                return
            }
        }

        if (stepCounterSensor != null && sensorManager != null) {
            val success = sensorManager!!.registerListener(
                this,
                stepCounterSensor,
                SensorManager.SENSOR_DELAY_UI
            )

            if (success) {
                isForegroundListening = true
                Debug.printLog("###", "✅ 포그라운드 실시간 걸음수 측정 시작")
            } else {
                Debug.printLog("###", "❌ 포그라운드 센서 리스너 등록 실패")
            }
        } else {
            Debug.printLog("###", "❌ STEP_COUNTER 센서를 사용할 수 없습니다")
        }
    }

    /**
     * 포그라운드 리스너 중지
     */
    fun stopForegroundListening() {
        if (!isForegroundListening) {
            Debug.printLog("###", "포그라운드 리스닝이 실행중이 아닙니다")
            return
        }

        // Removes this object from every sensor it listens to. The one-shot listeners in
        // updateStepCount are separate objects and stay registered.
        sensorManager?.unregisterListener(this)
        isForegroundListening = false
        Debug.printLog("###", "✅ 포그라운드 실시간 걸음수 측정 중지")
    }

    /**
     * 센서 값을 한 번 읽어 걸음수 업데이트
     */
    fun updateStepCount() {
        // 권한 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
                Debug.printLog("###", "❌ ACTIVITY_RECOGNITION 권한이 없어서 걸음수 업데이트를 건너뜁니다")
                return
            }
        }

        // Registers a throwaway listener at the fastest rate so the current cumulative value
        // arrives quickly. The listener unregisters itself after its first step-counter event.
        if (stepCounterSensor != null && sensorManager != null) {
            val sensorListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    event?.let {
                        if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                            // The step counter reports steps since the last reboot as a float;
                            // converting it to Long drops the fraction.
                            val totalSteps = it.values[0].toLong()
                            processStepCount(totalSteps)
                            // 한 번만 읽고 즉시 해제
                            sensorManager?.unregisterListener(this)
                        }
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }

            sensorManager!!.registerListener(sensorListener, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST)

            // 1초 후 강제 해제 (안전장치)
            Handler(Looper.getMainLooper()).postDelayed({
                // If no event arrives within 1000 ms, this delayed task on the main looper removes
                // the listener. When the listener already removed itself, there is nothing left to
                // remove.
                sensorManager?.unregisterListener(sensorListener)
            }, 1000)
        } else {
            Debug.printLog("###", "❌ STEP_COUNTER 센서를 사용할 수 없습니다")
        }
    }

    /**
     * 걸음수 처리
     */
    private fun processStepCount(totalSteps: Long) {
        // Shared preferences hold base_steps and last_date. base_steps is the cumulative value
        // counted as zero for today, with -1 meaning unset. Today's steps are the current
        // cumulative value minus that base.
        try {
            val todayDate = getTodayDate()
            val prefs = context.getSharedPreferences("step_counter_prefs", Context.MODE_PRIVATE)

            var lastTotalSteps = prefs.getLong("base_steps", -1)
            val lastDate = prefs.getString("last_date", "")

            var todaySteps = 0

            // Example: the first reading of a new day is 12000, so the base becomes 12000 and 0 is
            // stored. A later reading of 12500 then gives 500.
            if (lastTotalSteps == -1L || lastDate != todayDate) {
                // 새로운 날이거나 첫 시작 - 현재 총 걸음수를 기준점으로 설정
                prefs.edit()
                    .putLong("base_steps", totalSteps)
                    .putString("last_date", todayDate)
                    .apply()
                todaySteps = 0
                Debug.printLog("###", "새로운 기준점 설정: $totalSteps (날짜: $todayDate)")
                lastTotalSteps = totalSteps
            } else {
                // 같은 날 - 오늘 걸음수 계산
                if (totalSteps < lastTotalSteps) {
                    // 센서 누적값이 다시 시작됨 - 저장된 오늘 걸음수에 이어서 계산하도록 기준점 재설정
                    val savedSteps = stepDataDBHelper?.getStepsByDate(todayDate) ?: 0
                    // When the cumulative value falls below the base, the base is moved so that
                    // today's count continues from the saved total. Example: 3000 saved, sensor
                    // restarts at 50, base = 50 - 3000 = -2950, today = 50 - (-2950) = 3000.
                    lastTotalSteps = totalSteps - savedSteps
                    prefs.edit()
                        .putLong("base_steps", lastTotalSteps)
                        .apply()
                }
                // Negative differences are clamped to 0, and toInt narrows the Long difference.
                todaySteps = (totalSteps - lastTotalSteps).toInt().coerceAtLeast(0)
            }

            // DB에 저장
            stepDataDBHelper?.saveStepData(todayDate, todaySteps)

            Debug.printLog("###", "📊 걸음수 업데이트 - 총걸음수: $totalSteps, 기준점: $lastTotalSteps, 오늘걸음수: $todaySteps")

            // Foreground Service 알림 업데이트
            updateForegroundServiceNotification(todaySteps)

        } catch (e: Exception) {
            Debug.printLog("###", "걸음수 처리 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Foreground Service 알림 업데이트
     */
    private fun updateForegroundServiceNotification(steps: Int) {
        // Sends nothing when the service is not running. The update is an intent with action
        // UPDATE_NOTIFICATION and a steps extra, delivered through startForegroundService to the
        // service already running.
        try {
            if (isStepCounterServiceRunning()) {
                val intent = Intent(context, StepCounterForegroundService::class.java).apply {
                    action = "UPDATE_NOTIFICATION"
                    putExtra("steps", steps)
                }
                context.startForegroundService(intent)
                Debug.printLog("###", "✅ Foreground Service 알림 업데이트 요청: $steps 걸음")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "❌ Foreground Service 알림 업데이트 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 한국 시간 기준 오늘 날짜 반환
     */
    private fun getTodayDate(): String {
        // Formats the date as yyyy-MM-dd in the Asia/Seoul zone whatever the device zone is, so
        // the baseline resets at midnight Seoul time.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(Date())
    }

    /**
     * Receives events from the continuous registration made in startForegroundListening. Each
     * event reruns processStepCount, so the database and the notification update on every event.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // 포그라운드 리스닝 중일 때만 처리
        if (!isForegroundListening) return

        event?.let {
            if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                val totalSteps = it.values[0].toLong()
                Debug.printLog("###", "🔄 포그라운드 걸음수 센서 값 수신1: $totalSteps")
                processStepCount(totalSteps)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Debug.printLog("###", "걸음수 센서 정확도 변경: ${sensor?.name}, accuracy: $accuracy")
    }

    /**
     * 오늘 걸음수 조회
     */
    fun getTodaySteps(): Int {
        // Takes the date from the database helper rather than from getTodayDate here, and returns
        // 0 when the helper is null.
        val todayDate = stepDataDBHelper?.getTodayDate() ?: ""
        return stepDataDBHelper?.getStepsByDate(todayDate) ?: 0
    }

    /**
     * 특정 기간의 걸음수 조회
     */
    fun getStepsByDateRange(startDate: String, endDate: String): List<Map<String, Any>> {
        // Returns an empty list when the helper is null.
        return stepDataDBHelper?.getStepsByDateRange(startDate, endDate) ?: emptyList()
    }

    /**
     * 걸음수 센서 사용 가능 여부 확인
     */
    fun isStepCounterAvailable(): Boolean {
        return stepCounterSensor != null
    }

    /**
     * 걸음수 측정 서비스 실행 여부 확인
     */
    fun isStepCounterServiceRunning(): Boolean {
        // Scans every running service that ActivityManager reports and matches the foreground
        // service's class name. It logs on every call, including calls from getServiceStatus.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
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
     * 서비스 재시작 확인 및 조치
     */
    fun checkAndRestartService() {
        try {
            // 배터리 최적화 상태도 항상 함께 확인
            checkBatteryOptimizationStatus()

            // startStepCounting repeats both the battery check and the running check, so a restart
            // here runs each of them twice.
            if (!isStepCounterServiceRunning()) {
                Debug.printLog("###", "걸음수 측정 서비스가 중지되어 재시작합니다")
                startStepCounting()
            } else {
                Debug.printLog("###", "걸음수 측정 서비스가 정상 실행 중입니다")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "서비스 상태 확인 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 현재 서비스 상태 정보 반환
     */
    fun getServiceStatus(): Map<String, Any> {
        // Building this map also queries the running services. The permission entry is always true
        // below Android 10.
        return mapOf(
            "isServiceRunning" to isStepCounterServiceRunning(),
            "isForegroundListening" to isForegroundListening,
            "isStepCounterAvailable" to isStepCounterAvailable(),
            "hasActivityRecognitionPermission" to hasActivityRecognitionPermission()
        )
    }

    /**
     * 권한 확인 헬퍼 메서드
     */
    private fun hasActivityRecognitionPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Android 10 미만에서는 권한 불필요
        }
    }
}
