/*
 * Checks which requested Samsung Health permissions are already granted and asks the user only
 * when some are missing. It then reports the outcome to WebAppCommandsManager.
 */
package com.pelrerio.platform.manager

import com.pelrerio.platform.activity.MainActivity
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.permission.Permission
import com.dortalor.basic2.utils.Debug

/**
 * Samsung Health 권한 요청
 * - 이미 모든 권한이 허용된 경우 요청 없이 성공으로 처리
 */
    suspend fun requestSamsungHealthPermission(activity: MainActivity, permSet: Set<Permission>) {
        try {
            val store = HealthDataService.getStore(activity)
            val granted = store.getGrantedPermissions(permSet)

            // If any permission is still missing after the request, the result is false, so a
            // partial grant counts as failure.
            if (!granted.containsAll(permSet)) {
                val result = store.requestPermissions(permSet, activity)
                if (result.containsAll(permSet)) {
                    WebAppCommandsManager.handleHealthPermissionResult(true, "")
                } else {
                    WebAppCommandsManager.handleHealthPermissionResult(false, "")
                }
            } else {
                WebAppCommandsManager.handleHealthPermissionResult(true, "")
            }
        } catch (e: Exception) {
            Debug.printLog("###", "Error requesting Samsung Health permission: ${e.message}")

            // Any exception, from getting the store or from either permission call, is reported as
            // failure with its message or a fallback text.
            WebAppCommandsManager.handleHealthPermissionResult(false, e.message ?: "알 수 없는 오류")
        }
    }
