package com.pelrerio.platform.impl

import android.webkit.WebView
import com.pelrerio.platform.MainActivity
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

suspend fun sendUploadResult(activity: MainActivity, webView: WebView, callback: String) {
    try {
        WebAppCommandsManager.uploadAllExerciseLocationData(activity)
        Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")

        val resultJson = JSONObject()
        resultJson.put("result", 0)
        resultJson.put("message", "위치 데이터 동기화가 성공적으로 완료되었습니다")

        // JSON 문자열을 콜백에 전달
        val jsonString = resultJson.toString()
        val escapedJson = JSONObject.quote(jsonString)
        webView.post {
            webView.evaluateJavascript("$callback($escapedJson)", null)
        }
    } catch (e: Exception) {
        Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
        e.printStackTrace()

        val resultJson = JSONObject()
        resultJson.put("result", -1)
        resultJson.put("message", "위치 데이터 동기화 중 오류가 발생했습니다: ${e.message}")
        resultJson.put("error", e.message)

        // JSON 문자열을 콜백에 전달
        val jsonString = resultJson.toString()
        val escapedJson = JSONObject.quote(jsonString)
        webView.post {
            webView.evaluateJavascript("$callback($escapedJson)", null)
        }
    }
}
