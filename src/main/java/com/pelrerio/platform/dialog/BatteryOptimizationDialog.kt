package com.pelrerio.platform.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.dortalor.basic2.utils.Debug

object BatteryOptimizationDialog {

    /**
     * Touched only on the main looper (delayed tasks), so no locking; it stays true from opening a
     * settings screen until the 10 s reset, blocking repeat launches.
     */
    private var isShowing = false

    /**
     * 배터리 최적화 해제 여부를 확인하고 필요하면 설정 화면으로 이동
     * 다이얼로그 없이 설정 화면을 연다
     */
    fun showIfNeeded(context: Context) {
        try {
            // 이미 설정 화면이 표시 중이면 중단
            if (isShowing) {
                Debug.printLog("###", "배터리 최적화 설정 화면이 이미 표시 중입니다")
                return
            }

            // 배터리 최적화 상태 확인
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Throws if the service is missing or the cast fails; the catch below then just logs
            // and schedules nothing.
            val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)

            Debug.printLog("###", "배터리 최적화 상태 확인: $isIgnoringBatteryOptimizations")

            if (!isIgnoringBatteryOptimizations) {
                // 배터리 최적화가 활성화되어 있으면 5초 후 설정 화면으로 자동 이동
                Debug.printLog("###", "배터리 최적화가 활성화되어 있어 5초 후 자동으로 해제 요청합니다")
                
                // The 5 s delay is only a wait: several calls within it each post a task, and only
                // the first that runs opens a screen, because isShowing is checked here and not at
                // scheduling time.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isShowing) { // 5초 후에도 설정 화면이 표시되지 않았는지 다시 확인
                        isShowing = true // 표시 플래그 설정
                        openBatteryOptimizationSettings(context)
                    }
                }, 5000L) // 5000ms = 5초
            } else {
                Debug.printLog("###", "✅ 배터리 최적화가 이미 해제되어 있습니다")
            }

        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 상태 확인 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 배터리 최적화 설정 화면 열기
     * 실패하면 앱 설정 화면으로 대체
     */
    private fun openBatteryOptimizationSettings(context: Context) {
        try {
            // 배터리 최적화 설정 화면으로 이동
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
                // Required because context may be a non-Activity context such as an application or
                // service.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            
            Debug.printLog("###", "✅ 배터리 최적화 설정 화면으로 자동 이동")
            
            // 화면이 열린 후 플래그 리셋을 위해 지연 후 초기화
            Handler(Looper.getMainLooper()).postDelayed({
                isShowing = false
                Debug.printLog("###", "배터리 최적화 설정 화면 표시 플래그 리셋")
            }, 10000L) // 10초 후 리셋
            
        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 설정 화면 이동 실패: ${e.message}")
            e.printStackTrace()
            
            // 실패 시 앱 설정 화면으로 대체
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                
                Debug.printLog("###", "✅ 앱 설정 화면으로 대체 이동")
                
                // 화면이 열린 후 플래그 리셋을 위해 지연 후 초기화
                Handler(Looper.getMainLooper()).postDelayed({
                    isShowing = false
                    Debug.printLog("###", "앱 설정 화면 표시 플래그 리셋")
                }, 10000L) // 10초 후 리셋
                
            } catch (e2: Exception) {
                Debug.printLog("###", "❌ 앱 설정 화면 이동도 실패: ${e2.message}")
                e2.printStackTrace()
                // Nothing was opened, so no reset is scheduled; clearing now lets the next call
                // retry.
                isShowing = false // 모든 방법이 실패하면 즉시 리셋
            }
        }
    }
}
