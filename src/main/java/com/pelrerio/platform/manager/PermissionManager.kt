package com.pelrerio.platform.manager

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dortalor.basic2.utils.Debug

/**
 * 권한 관련 유틸리티 클래스
 */
class PermissionManager(private val activity: ComponentActivity) {

    companion object {
        /**
         * Prefs key is this prefix plus the full permission name, e.g.
         * "requested_android.permission.CAMERA".
         */
        private const val KEY_PREFIX = "requested_"
        private const val PREFS_NAME = "permission_manager_prefs"

        /**
         * 특정 권한이 허용되었는지 확인
         */
        fun isGranted(context: Context, permission: String): Boolean {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * 배터리 최적화 해제 여부 확인
         * @return true: 배터리 최적화 해제됨, false: 배터리 최적화 활성화됨 (백그라운드 제한 가능)
         */
        fun isBatteryOptimizationIgnored(context: Context): Boolean {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        /**
         * 배터리 최적화 해제 요청 (사용자를 설정 화면으로 이동)
         */
        fun requestIgnoreBatteryOptimization(context: Context) {
            if (isBatteryOptimizationIgnored(context)) {
                return // 이미 해제되어 있음
            }

            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Debug.printLog("###", "배터리 최적화 해제 요청 실패: ${e.message}")
            }
        }
    }

    /**
     * Requested flags persist across launches; this is what separates a first-time denial from a
     * permanent one in checkPermission.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    private var singlePermissionLauncher: ActivityResultLauncher<String>
    private var singleCallback: ((String, String) -> Unit)? = null
    private var singlePermission: String? = null

    private var multiplePermissionsLauncher: ActivityResultLauncher<Array<String>>
    private var multipleCallback: ((Map<String, String>) -> Unit)? = null
    private var multiplePermissions: Array<String>? = null

    /**
     * registerForActivityResult must be called before the activity is STARTED, so a
     * PermissionManager must be built during activity setup, not on demand.
     */
    init {
        // 초기화 시점에 Launcher 생성 (필수!)
        singlePermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val permission = singlePermission ?: return@registerForActivityResult

            // 요청한 것으로 기록 저장
            markAsRequested(permission)

            // After a denial, rationale=false means the system will no longer show the dialog, so
            // the result counts as permanent.
            val status = if (granted) {
                PermissionStatus.GRANTED
            } else {
                // shouldShowRequestPermissionRationale: 다시 물어볼 수 있는지 체크
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    PermissionStatus.DENIED // 아직 물어볼 기회 있음
                } else {
                    PermissionStatus.PERMANENTLY_DENIED // 영구 거부
                }
            }

            // Callback and target are cleared after delivery; a second request launched before
            // this result arrives overwrites them and the first callback is lost.
            singleCallback?.invoke(permission, status)
            singleCallback = null
            singlePermission = null
        }

        multiplePermissionsLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grantResults ->
            val permissions = multiplePermissions ?: return@registerForActivityResult

            val result = mutableMapOf<String, String>()
            permissions.forEach { permission ->
                // 요청한 것으로 기록 저장
                markAsRequested(permission)

                // A permission missing from grantResults, for example after a cancelled dialog,
                // counts as not granted.
                val status = if (grantResults[permission] == true) {
                    PermissionStatus.GRANTED
                } else {
                    // shouldShowRequestPermissionRationale: 다시 물어볼 수 있는지 체크
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        PermissionStatus.DENIED // 아직 물어볼 기회 있음
                    } else {
                        PermissionStatus.PERMANENTLY_DENIED // 영구 거부
                    }
                }
                result[permission] = status
            }

            multipleCallback?.invoke(result)
            multipleCallback = null
            multiplePermissions = null
        }
    }

    /**
     * 권한 상태 체크 (실제로 물어보기 전에 현재 상태 확인)
     *
     * @return PermissionStatus (granted, denied, permanently_denied, not_required)
     */
    fun checkPermission(permission: String): String {
        // 버전별 필요 여부 체크
        if (!isPermissionRequired(permission)) {
            return PermissionStatus.NOT_REQUIRED
        }

        return when {
            // 이미 허용되었으면 허용 반환
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED -> {
                PermissionStatus.GRANTED
            }
            // 다시 물어볼 수 있으면 거부 상태
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> {
                PermissionStatus.DENIED
            }
            // 이전에 요청했었는데 shouldShowRationale=false면 영구 거부 상태
            wasRequested(permission) -> {
                PermissionStatus.PERMANENTLY_DENIED
            }
            // 처음 물어보면 거부 상태 (요청한 적 없으면 영구 거부 아님!)
            else -> {
                PermissionStatus.DENIED
            }
        }
    }

    /**
     * 여러 권한 상태 체크
     *
     * @return Map<String, String>
     */
    fun checkPermissions(permissions: Array<String>): Map<String, String> {
        return permissions.associateWith { permission ->
            checkPermission(permission)
        }
    }

    /**
     * 특정 권한이 허용된 상태인지 확인
     */
    fun isGranted(permission: String): Boolean {
        return checkPermission(permission) == PermissionStatus.GRANTED
    }

    /**
     * 권한 요청
     */
    fun requestPermission(
        permission: String,
        callback: (permission: String, status: String) -> Unit
    ) {
        // 버전별 필요 여부 체크
        if (!isPermissionRequired(permission)) {
            callback(permission, PermissionStatus.NOT_REQUIRED)
            return
        }

        when {
            // 이미 허용되었으면 허용 상태 즉시 반환
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED -> {
                callback(permission, PermissionStatus.GRANTED)
            }
            // 허용 안되었으면 요청
            else -> {
                // One request at a time: these fields hold a single pending permission and
                // callback.
                singlePermission = permission
                singleCallback = callback
                singlePermissionLauncher.launch(permission)
            }
        }
    }

    /**
     * 여러 권한 한번에 요청
     */
    fun requestPermissions(
        permissions: Array<String>,
        callback: (Map<String, String>) -> Unit
    ) {
        val permissionsToRequest = mutableListOf<String>()
        val result = mutableMapOf<String, String>()

        // 이미 허용된 권한과 필요한 권한 분리
        permissions.forEach { permission ->
            // 버전별 필요 여부 체크
            if (!isPermissionRequired(permission)) {
                result[permission] = PermissionStatus.NOT_REQUIRED
            } else if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                result[permission] = PermissionStatus.GRANTED
            } else {
                permissionsToRequest.add(permission)
            }
        }

        // 요청할 권한이 없으면 즉시 반환
        if (permissionsToRequest.isEmpty()) {
            callback(result)
            return
        }

        // 요청할 권한이 있으면 시스템 다이얼로그 표시
        multiplePermissions = permissionsToRequest.toTypedArray()
        // Permissions resolved up front, whether NOT_REQUIRED or GRANTED, are merged with the
        // dialog results so the caller gets every requested key.
        multipleCallback = { grantedResults ->
            val merged = result.toMutableMap()
            merged.putAll(grantedResults)
            callback(merged)
        }

        multiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
    }

    /**
     * 현재 Android 버전에서 권한이 필요한지 체크
     */
    private fun isPermissionRequired(permission: String): Boolean {
        // Below the listed SDK levels these permissions are granted implicitly or do not exist, so
        // they are reported NOT_REQUIRED and never requested.
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU // Android 13+
            }
            Manifest.permission.ACTIVITY_RECOGNITION -> {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q // Android 10+
            }
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q // Android 10+
            }
            else -> true // 그 외는 모두 필요
        }
    }

    /**
     * 요청한 권한 기록 저장
     * 한 번이라도 요청한 적 있으면 기록
     */
    private fun markAsRequested(permission: String) {
        prefs.edit().putBoolean(KEY_PREFIX + permission, true).apply()
    }

    /**
     * 이전에 요청한 적 있는지 확인
     * @return true: 요청한 적 있음, false: 처음 보는 권한
     */
    private fun wasRequested(permission: String): Boolean {
        return prefs.getBoolean(KEY_PREFIX + permission, false)
    }
}
