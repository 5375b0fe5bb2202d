package com.pelrerio.platform.manager

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

/**
 * Samsung Health SDK 관리자
 *
 * Samsung Health SDK를 사용하여 다양한 건강 데이터에 접근합니다:
 * - 운동 기록 (Exercise)
 * - 운동 위치 데이터 (Exercise location)
 * - 걸음 수 (Steps)
 * - 심박수 (Heart Rate)
 *
 * 주의사항:
 * - Samsung Health 앱이 기기에 설치되어 있어야 합니다
 */
object SamsungHealthManager {

    private const val SAMSUNG_HEALTH_PACKAGE = "com.sec.android.app.shealth"

    // 권한 정의 - 지원하는 권한 키 리스트
    val AVAILABLE_PERMISSIONS = listOf(
        "exercise",           // 운동 데이터
        "exercise_location",  // 운동 위치 데이터
        "steps",              // 걸음 수
        "heart_rate"          // 심박수
    )

    /**
     * Each key here must also appear in AVAILABLE_PERMISSIONS; a key missing from this map is
     * silently dropped by requestPermission's mapNotNull.
     */
    private val permissionMap: Map<String, Permission> = mapOf(
        "exercise" to            Permission.of(DataTypes.EXERCISE, AccessType.READ),
        "exercise_location" to   Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ),
        "steps" to               Permission.of(DataTypes.STEPS, AccessType.READ),
        "heart_rate" to          Permission.of(DataTypes.HEART_RATE, AccessType.READ)
    )

    /**
     * Rebuilt on every access, so it always reflects every value in permissionMap.
     */
    private val allPermissions: Set<Permission>
        get() = permissionMap.values.toSet()

    /**
     * Samsung Health 앱 설치 여부 확인
     */
    fun isAvailable(context: Context): Boolean {
        // Only installation is checked; an installed app still may not grant any permission.
        return try {
            context.packageManager.getPackageInfo(SAMSUNG_HEALTH_PACKAGE, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.tag("[Health]").d("Samsung Health app not installed")
            false
        } catch (e: Exception) {
            Timber.tag("[Health]").d("Error checking Samsung Health availability: ${e.message}")
            false
        }
    }

    /**
     * Samsung Health 권한 확인
     *
     * HealthDataStore.getGrantedPermissions()를 사용합니다.
     *
     * @param context Android 컨텍스트
     * @param callback JSON 형태의 권한 상태 반환 { result: 1/0 (오류 시 -1), hasPermission: Boolean, ... }
     */
    fun checkPermission(context: Context, callback: (JSONObject) -> Unit) {
        // Runs on an IO thread, so the callback is invoked off the main thread; callers touching
        // UI or a WebView must switch threads themselves.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val healthDataStore = HealthDataService.getStore(context)
                val grantedPermissions = healthDataStore.getGrantedPermissions(allPermissions)

                // A null lookup from a misspelled key would just yield false here rather than
                // throw.
                val hasExerciseReadPermission = grantedPermissions.contains(permissionMap["exercise"])
                val hasExerciseLocationPermission = grantedPermissions.contains(permissionMap["exercise_location"])
                val hasStepsPermission = grantedPermissions.contains(permissionMap["steps"])
                val hasHeartRatePermission = grantedPermissions.contains(permissionMap["heart_rate"])

                // 운동 관련 권한이 모두 있어야 hasPermission = true
                val hasPermission = hasExerciseReadPermission && hasExerciseLocationPermission

                // Steps and heart rate are logged and reported but do not affect hasPermission or
                // result.
                Timber.tag("[Health]").d("운동 데이터 권한: ${if (hasExerciseReadPermission) "있음" else "없음"}")
                Timber.tag("[Health]").d("운동 위치 데이터 권한: ${if (hasExerciseLocationPermission) "있음" else "없음"}")
                Timber.tag("[Health]").d("걸음수 권한: ${if (hasStepsPermission) "있음" else "없음"}")
                Timber.tag("[Health]").d("심박수 권한: ${if (hasHeartRatePermission) "있음" else "없음"}")

                // The result is 1 only when both exercise and exercise location are granted; -1 is
                // reserved for exceptions.
                val result = JSONObject()
                result.put("result", if (hasPermission) 1 else 0)
                result.put("hasPermission", hasPermission)
                result.put("hasExercisePermission", hasExerciseReadPermission)
                result.put("hasLocationPermission", hasExerciseLocationPermission)
                result.put("hasStepsPermission", hasStepsPermission)
                result.put("hasHeartRatePermission", hasHeartRatePermission)

                callback(result)
            } catch (e: Exception) {
                Timber.tag("[Health]").d("checkPermission error: ${e.message}")
                val result = JSONObject()
                result.put("result", -1)
                result.put("hasPermission", false)
                // e.message may be null, in which case JSONObject.put removes or omits the "error"
                // key.
                result.put("error", e.message)
                callback(result)
            }
        }
    }

    /**
     * Samsung Health 권한 요청
     *
     * 이미 모든 권한이 허용되어 있으면 바로 성공을 반환하고,
     * 그렇지 않으면 HealthDataStore.requestPermissions()로 권한을 요청합니다.
     *
     * @param activity 권한 요청 화면을 띄울 Activity
     * @param permissionKeys 요청할 권한 키 목록. 사용 가능한 키: ["exercise", "exercise_location", "steps", "heart_rate"]
     *                       빈 목록이면 모든 권한 요청
     * @param callback 결과 콜백 { result: 0/-1, message: String }
     *
     * @see checkPermission 권한 상태 확인
     */
    fun requestPermission(
        activity: Activity,
        permissionKeys: List<String> = emptyList(),
        callback: (JSONObject) -> Unit
    ) {
        // Checked synchronously before any background work, so this callback fires on the caller's
        // thread.
        if (!isAvailable(activity)) {
            val result = JSONObject()
            result.put("result", -1)
            result.put("message", "Samsung Health를 사용할 수 없습니다")
            callback(result)
            return
        }

        // permissionKeys가 빈 배열이면 모든 권한 요청, 아니면 지정된 권한만 요청
        val permissionsToRequest = if (permissionKeys.isEmpty()) {
            allPermissions
        } else {
            // Unknown keys are dropped and duplicates collapse, e.g. ["steps", "steps", "foo"]
            // yields one permission.
            permissionKeys
                .mapNotNull { permissionMap[it] }
                .toSet()
        }

        // Reached only when every supplied key was unknown, since an empty input list means all
        // permissions.
        if (permissionsToRequest.isEmpty()) {
            val result = JSONObject()
            result.put("result", -1)
            result.put("message", "유효한 권한 키가 없습니다. 사용 가능: $AVAILABLE_PERMISSIONS")
            callback(result)
            return
        }

        // Unlike the early returns above, the callbacks below run on an IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val healthDataStore = HealthDataService.getStore(activity)

                // 이미 권한이 허용되어 있는지 확인
                val grantedPermissions = healthDataStore.getGrantedPermissions(permissionsToRequest)
                // Granted means every requested permission, not just some; a partial grant still
                // triggers the request dialog.
                val allGranted = grantedPermissions.containsAll(permissionsToRequest)

                if (allGranted) {
                    val result = JSONObject()
                    result.put("result", 0)
                    result.put("message", "Samsung Health 권한이 이미 허용되어 있습니다")
                    callback(result)
                    return@launch
                }

                // The returned set is compared against the full request, so denying any single
                // permission reports failure.
                val resultPermissions = healthDataStore.requestPermissions(permissionsToRequest, activity)
                val allGrantedAfterRequest = resultPermissions.containsAll(permissionsToRequest)

                val result = JSONObject()
                if (allGrantedAfterRequest) {
                    result.put("result", 0)
                    result.put("message", "Samsung Health 권한 요청 성공")
                } else {
                    // Any shortfall is reported as a user denial, even if the cause was different.
                    result.put("result", -1)
                    result.put("message", "Samsung Health 권한 요청 실패: 사용자가 권한을 거부했습니다")
                }
                callback(result)
            } catch (e: Exception) {
                // Success uses 0 here, while checkPermission uses 1 for success, so the two
                // callbacks differ in meaning of result.
                Timber.tag("[Health]").d("Error requesting Samsung Health permission: ${e.message}")
                val result = JSONObject()
                result.put("result", -1)
                result.put("message", "Samsung Health 권한 요청 실패: ${e.message}")
                callback(result)
            }
        }
    }
}
