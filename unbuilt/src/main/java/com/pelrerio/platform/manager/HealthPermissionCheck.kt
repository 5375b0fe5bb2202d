/*
 * Reports to page JavaScript whether both the exercise and the exercise location health
 * permissions are granted. It reads the shared health data store from WebAppCommandsManager, asks
 * which of the given permissions are granted, and checks that set for the two specific ones. Every
 * path sends one quoted JSON argument to the named callback through webView.post. The result is -1
 * when the store is missing or a call throws, otherwise 1 when both are granted and 0 when either
 * is missing, with a flag for each permission.
 */
package com.pelrerio.platform.manager

import android.webkit.WebView
import com.samsung.android.sdk.health.data.permission.Permission
import com.dortalor.basic2.utils.Debug
import org.json.JSONObject

suspend fun checkHealthPermission(
    permissions: Set<Permission>,
    exercisePermission: Permission,
    exerciseLocationPermission: Permission,
    webView: WebView,
    callback: String
) {
    try {
        val dataStore = WebAppCommandsManager.healthDataStore
        // Without a store nothing can be queried, so the callback gets an error object and the
        // function returns early; the store must be set before this is called.
        if (dataStore == null) {
            val obj = JSONObject().apply {
                put("result", -1)
                put("hasPermission", false)
                put("error", "HealthDataStore not initialized")
            }
            val jsonString = JSONObject.quote(obj.toString())
            webView.post { webView.evaluateJavascript("$callback($jsonString)", null) }
            return
        }

        val granted = dataStore.getGrantedPermissions(permissions)
        val hasExercisePermission = granted.contains(exercisePermission)
        val hasLocationPermission = granted.contains(exerciseLocationPermission)
        // Both are required; e.g. exercise granted but location not gives result 0, with
        // hasExercisePermission true and hasLocationPermission false.
        val hasPermission = hasExercisePermission && hasLocationPermission

        Debug.printLog("###", "운동 데이터 권한: ${if (hasExercisePermission) "있음" else "없음"}")
        Debug.printLog("###", "운동 위치 데이터 권한: ${if (hasLocationPermission) "있음" else "없음"}")

        val obj = JSONObject().apply {
            put("result", if (hasPermission) 1 else 0)
            put("hasPermission", hasPermission)
            put("hasExercisePermission", hasExercisePermission)
            put("hasLocationPermission", hasLocationPermission)
        }
        val jsonString = JSONObject.quote(obj.toString())
        webView.post { webView.evaluateJavascript("$callback($jsonString)", null) }
    } catch (e: Exception) {
        Debug.printLog("###", "checkHealthPermission error: ${e.message}")
        val obj = JSONObject().apply {
            put("result", -1)
            put("hasPermission", false)
            // When the exception has no message, put with a null value removes the key, so the
            // object then carries no error field.
            put("error", e.message)
        }
        val jsonString = JSONObject.quote(obj.toString())
        webView.post { webView.evaluateJavascript("$callback($jsonString)", null) }
    }
}
