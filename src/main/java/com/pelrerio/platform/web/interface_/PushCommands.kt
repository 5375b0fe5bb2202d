/*
 * Registers the getPushToken bridge handler, which reports this device's Android ID together with
 * an FCM token fetched asynchronously from FcmMessagingService. The handler returns null at once.
 * The token callback then builds the reply and posts it to the page's callback on the WebView's
 * thread.
 */
package com.pelrerio.platform.web.interface_

import android.provider.Settings
import android.webkit.WebView

import com.pelrerio.platform.service.FcmMessagingService
import com.pelrerio.platform.web.WebAppInterfaceManager

import org.json.JSONObject

import timber.log.Timber

/**
 * 푸시 알림 관련 JavaScript 명령어 처리
 */
object PushCommands {
    
    // 명령어 정의
    const val GET_PUSH_TOKEN = "getPushToken"
    
    /**
     * 푸시 관련 핸들러들을 WebView에 등록
     */
    fun registerHandlers(webView: WebView) {
        // FCM 토큰 요청
        WebAppInterfaceManager.registerHandler(webView, GET_PUSH_TOKEN) { _, callbackId ->
            Timber.tag("[WebBridge]").d("Web 요청 : getPushToken called")
            
            // Android ID 가져오기
            val deviceId = Settings.Secure.getString(webView.context.contentResolver, Settings.Secure.ANDROID_ID)
            
            val context = webView.context
            // deviceId is read before the fetch starts and captured by the callback, so it is
            // included whether or not the token fetch fails.
            FcmMessagingService.getPushToken(context) { token, error ->
                val result = JSONObject()
                
                // On error resultCode is -1 and pushToken is an empty string. On success a null
                // token is also sent as an empty string, so pushToken is never null in the JSON.
                if (error != null) {
                    result.put("resultCode", -1)
                    result.put("message", "Failed to get push token: ${error.message}")
                    result.put("os", "android")
                    result.put("pushType", "FCM")
                    result.put("deviceId", deviceId)
                    result.put("pushToken", "")
                } else {
                    result.put("resultCode", 0)
                    result.put("message", "Push token fetched successfully")
                    result.put("os", "android")
                    result.put("pushType", "FCM")
                    result.put("deviceId", deviceId)
                    result.put("pushToken", token ?: "")
                }
                
                // Posting puts evaluateJavascript on the WebView's UI thread, whichever thread
                // delivers the token.
                val response = JSONObject.quote(result.toString())
                webView.post {
                    webView.evaluateJavascript("$callbackId($response)", null)
                }
            }
            
            null // 비동기 처리이므로 null 반환
        }
    }
}
