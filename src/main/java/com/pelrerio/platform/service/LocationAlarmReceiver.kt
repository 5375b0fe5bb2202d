/*
 * Turns an alarm broadcast into a start command for LocationForegroundService, with
 * ACTION_SEND_LOCATION set on the intent so that the service performs the location send. Both
 * branches of onReceive build the same intent and differ only in their log text, so any action,
 * known or not, produces the same request. If the service cannot be started, the failure is caught
 * and logged.
 */
package com.pelrerio.platform.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dortalor.basic2.utils.Debug

import java.text.SimpleDateFormat
import java.util.Date

class LocationAlarmReceiver : BroadcastReceiver() {
    companion object {
        /**
         * The same string matches incoming alarm intents and is also set as the action on the
         * service intent.
         */
        const val ACTION_SEND_LOCATION = "com.pelrerio.platform.ACTION_SEND_LOCATION"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val currentTime = System.currentTimeMillis()

        Debug.printLog("###", "⏰ LocationAlarmReceiver 트리거됨")
        Debug.printLog("###", "   트리거 시간: ${SimpleDateFormat("HH:mm:ss.SSS").format(Date(currentTime))}")

        when (intent.action) {
            ACTION_SEND_LOCATION -> {
                Debug.printLog("###", "📡 위치 전송 요청 받음")

                // LocationForegroundService에 위치 전송 명령 보내기
                val serviceIntent = Intent(context, LocationForegroundService::class.java)
                serviceIntent.action = ACTION_SEND_LOCATION

                // startService can throw, for example when background service starts are
                // restricted, and catching the exception keeps the receiver from crashing.
                try {
                    context.startService(serviceIntent)
                    Debug.printLog("###", "✅ LocationForegroundService에 위치 전송 요청됨")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ LocationForegroundService 명령 실패: ${e.message}")
                }
            }
            else -> {
                // 기본 위치 전송 요청
                Debug.printLog("###", "📡 기본 위치 전송 요청")

                val serviceIntent = Intent(context, LocationForegroundService::class.java)
                serviceIntent.action = ACTION_SEND_LOCATION

                try {
                    context.startService(serviceIntent)
                    Debug.printLog("###", "✅ 기본 위치 전송 요청됨")
                } catch (e: Exception) {
                    Debug.printLog("###", "❌ 기본 위치 전송 요청 실패: ${e.message}")
                }
            }
        }
    }
}
