package com.pelrerio.platform.impl

import android.webkit.WebView

import com.samsung.android.sdk.health.data.permission.Permission
import com.dortalor.basic2.utils.Debug

import org.json.JSONObject

/**
 * Reports the result to the page by calling the JavaScript function named by callback with one
 * quoted JSON string; result is 1 when both exercise permissions are granted, 0 otherwise, -1 on
 * error.
 */
suspend fun checkHealthPermission(
    permissions: Set<Permission>,
    exercisePermission: Permission,
    exerciseLocationPermission: Permission,
    webView: WebView,
    callback: String
) {
    try {
        val healthDataStore = WebAppCommandsManager.healthDataStore
        if (healthDataStore == null) {
            val errorResponse = JSONObject().apply {
                put("result", -1)
                put("hasPermission", false)
                put("error", "HealthDataStore not initialized")
            }
            // The JSON is quoted into a JavaScript string literal, so the callback receives a
            // string it must parse, not an object.
            val escapedResponse = JSONObject.quote(errorResponse.toString())
            // evaluateJavascript must run on the WebView's thread, so the call is posted rather
            // than made from the coroutine.
            webView.post {
                webView.evaluateJavascript(
                    "$callback($escapedResponse)",
                    null
                )
            }
            // Without this return the null store would be dereferenced below and the page would
            // get a second callback from the catch block.
            return
        }

        val grantedPermissions = healthDataStore.getGrantedPermissions(permissions)
        val hasExercisePermission = exercisePermission in grantedPermissions
        val hasLocationPermission = exerciseLocationPermission in grantedPermissions
        // Despite the name, this is true only when both the exercise and the exercise-location
        // permission are granted.
        val hasAnyPermission = hasExercisePermission && hasLocationPermission

        Debug.printLog("###", "운동 데이터 권한: ${if (hasExercisePermission) "있음" else "없음"}")
        Debug.printLog("###", "운동 위치 데이터 권한: ${if (hasLocationPermission) "있음" else "없음"}")

        val response = JSONObject().apply {
            put("result", if (hasAnyPermission) 1 else 0)
            put("hasPermission", hasAnyPermission)
            put("hasExercisePermission", hasExercisePermission)
            put("hasLocationPermission", hasLocationPermission)
        }

        val escapedResponse = JSONObject.quote(response.toString())
        webView.post {
            webView.evaluateJavascript(
                "$callback($escapedResponse)",
                null
            )
        }
    } catch (e: Exception) {
        Debug.printLog("###", "checkHealthPermission error: ${e.message}")
        val errorResponse = JSONObject().apply {
            put("result", -1)
            put("hasPermission", false)
            // A null exception message makes put drop the key, so the error field may be absent.
            put("error", e.message)
        }
        val escapedResponse = JSONObject.quote(errorResponse.toString())
        webView.post {
            webView.evaluateJavascript(
                "$callback($escapedResponse)",
                null
            )
        }
    }
}
