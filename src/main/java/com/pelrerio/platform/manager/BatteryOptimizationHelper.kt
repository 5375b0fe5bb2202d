package com.pelrerio.platform.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.dortalor.basic2.utils.Debug

/**
 * 배터리 최적화 설정 화면으로 이동하는 Helper 클래스
 * 5초 후 자동으로 해제 요청 다이얼로그 표시
 */
object BatteryOptimizationHelper {

    /**
     * Guards against stacking settings screens. Only the delayed callback sets it, so several
     * calls within the 5 s window each post a callback, but only the first one to run opens the
     * screen.
     */
    private var isShowing = false

    /**
     * 배터리 최적화 상태 확인 후 필요하면 자동으로 설정 화면 열기 (5초 후)
     *
     * @param context Context
     */
    fun showIfNeeded(context: Context) {
        try {
            if (isShowing) {
                Debug.printLog("###", "배터리 최적화 설정 화면이 이미 표시 중입니다")
                return
            }

            // Checked now, not when the delayed callback runs, so a user who exempts the app
            // during the 5 s wait still gets the screen.
            val isIgnored = PermissionManager.isBatteryOptimizationIgnored(context)
            Debug.printLog("###", "배터리 최적화 상태 확인: $isIgnored")

            // 이미 최적화가 해제되어 있으면 아무것도 하지 않기
            if (isIgnored) {
                Debug.printLog("###", "✅ 배터리 최적화가 이미 해제되어 있습니다")
                return
            }

            // 최적화가 활성화되어 있으면 5초 후 설정 화면 열기
            Debug.printLog("###", "배터리 최적화가 활성화되어 있어 5초 후 자동으로 해제 요청합니다")

            // The check is repeated inside the callback because isShowing may have been set by
            // another pending post since this one was scheduled.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isShowing) {
                    isShowing = true
                    openBatteryOptimizationSettings(context)
                }
            }, 5000) // 5초 = 5000ms

        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 상태 확인 실패: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 배터리 최적화 설정 화면 열기
     */
    private fun openBatteryOptimizationSettings(context: Context) {
        try {
            // 방법 1: 배터리 최적화 제외 요청
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The request intent needs a package: URI naming this app; the app details
                // fallback uses the same form.
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK is required because context may not be an Activity, such as an
                // application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            context.startActivity(intent)
            Debug.printLog("###", "✅ 배터리 최적화 설정 화면으로 자동 이동")

            // 10초 후 자동으로 플래그 리셋
            Handler(Looper.getMainLooper()).postDelayed({
                // The flag clears on a timer, not when the user returns, so after 10 s another
                // call may open the screen again even if the first is still open.
                isShowing = false
                Debug.printLog("###", "배터리 최적화 설정 화면 표시 플래그 리셋")
            }, 10000)

        } catch (e: Exception) {
            Debug.printLog("###", "❌ 배터리 최적화 설정 화면 이동 실패: ${e.message}")
            e.printStackTrace()

            // 방법 2: 일반 앱 설정 화면으로 대체
            try {
                // Fallback used when the direct exemption request throws, for example when no
                // activity handles that action.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                Debug.printLog("###", "✅ 앱 설정 화면으로 대체 이동")

                // 10초 후 자동으로 플래그 리셋
                Handler(Looper.getMainLooper()).postDelayed({
                    isShowing = false
                    Debug.printLog("###", "앱 설정 화면 표시 플래그 리셋")
                }, 10000)

            } catch (e2: Exception) {
                Debug.printLog("###", "❌ 앱 설정 화면 이동도 실패: ${e2.message}")
                e2.printStackTrace()
                // 모든 시도 실패 시 플래그 리셋
                isShowing = false
            }
        }
    }
}
