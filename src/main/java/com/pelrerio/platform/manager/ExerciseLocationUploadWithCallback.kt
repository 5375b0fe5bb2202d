/*
 * Runs the same upload as the plain version, but reports the outcome to page JavaScript by calling
 * the named callback function in the given WebView with one argument: result 0 on success, or -1
 * with the exception message on failure.
 */
package com.pelrerio.platform.manager

import android.webkit.WebView
import com.pelrerio.platform.activity.MainActivity
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

/**
 * 모든 운동 위치 데이터 업로드 - 콜백 지원 버전
 */
suspend fun MainActivity.uploadExerciseLocationDataWithCallback(webView: WebView, callback: String) {
    try {
        LocationSyncManager.uploadAllExerciseLocationData(this)

        Debug.printLog("###", "✅ 모든 운동 데이터 업로드 완료")

        // 성공 콜백 호출
        val obj = JSONObject().apply {
            put("result", 0)
            put("message", "위치 데이터 동기화가 성공적으로 완료되었습니다")
        }
        // The object is serialized and then quoted, so the callback receives a JSON string literal
        // that it must parse itself.
        val jsonString = JSONObject.quote(obj.toString())
        // WebView methods belong on its UI thread, so the script call is posted instead of being
        // made from the coroutine.
        webView.post {
            webView.evaluateJavascript("$callback($jsonString)", null)
        }

    } catch (e: Exception) {
        Debug.printLog("###", "❌ 운동 데이터 업로드 실패: ${e.message}")
        e.printStackTrace()

        // 에러 콜백 호출
        val obj = JSONObject().apply {
            put("result", -1)
            put("message", "위치 데이터 동기화 중 오류가 발생했습니다: ${e.message}")
            put("error", e.message)
        }
        val jsonString = JSONObject.quote(obj.toString())
        webView.post {
            webView.evaluateJavascript("$callback($jsonString)", null)
        }
    }
}
