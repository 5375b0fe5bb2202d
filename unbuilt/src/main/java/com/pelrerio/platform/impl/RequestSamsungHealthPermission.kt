package com.pelrerio.platform.impl

import com.pelrerio.platform.MainActivity
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.permission.Permission
import com.dortalor.basic2.utils.Debug

/**
 * Samsung Health 권한 요청 함수
 */
suspend fun requestSamsungHealthPermission(activity: MainActivity, permSet: Set<Permission>) {
    // Every path, including failure, ends in exactly one handleHealthPermissionResult call.
    try {
        val healthDataStore = HealthDataService.getStore(activity)
        
        // 권한 확인
        val granted = healthDataStore.getGrantedPermissions(permSet)
        
        // Skips the permission dialog when everything is already granted.
        if (granted.containsAll(permSet)) {
            // 이미 모든 권한이 있음
            WebAppCommandsManager.handleHealthPermissionResult(true, "")
        } else {
            // 권한 요청
            val result = healthDataStore.requestPermissions(permSet, activity)
            
            // 모든 권한이 허용 목록에 포함되어 있는지 확인
            val containsAll = result.containsAll(permSet)
            // Partial grants count as failure: every requested permission must be in the result.
            WebAppCommandsManager.handleHealthPermissionResult(containsAll, "")
        }
        
    } catch (e: Exception) {
        Debug.printLog("###", "Error requesting Samsung Health permission: ${e.message}")
        // A null exception message is replaced so the error text is never null.
        WebAppCommandsManager.handleHealthPermissionResult(false, e.message ?: "알 수 없는 오류")
    }
}
