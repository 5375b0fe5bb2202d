/*
 * Tracks and requests the fine location runtime permission for a composable screen.
 * rememberLocationPermissionState keeps the status as one of three string constants in remembered
 * state. Three sources feed that status: the permission launcher's result, an optional request on
 * first composition, and a recheck on each ON_RESUME of the lifecycle owner. Callers get a
 * LocationPermissionState snapshot and can pass an action to requestPermissionWithAction, which
 * runs the action at once if permission is held or stores it until the launcher reports a grant. A
 * denial that can no longer show a rationale opens a dialog that leads to the app's settings page.
 */
package com.pelrerio.platform.ui.components

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val PERMISSION_GRANTED = "granted"
private const val PERMISSION_DENIED = "denied"
private const val PERMISSION_PERMANENTLY_DENIED = "permanently_denied"

/**
 * Only fine location is checked, so a grant of coarse location alone counts as not granted.
 */
fun hasLocationPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

@Composable
fun rememberLocationPermissionState(requestOnLaunch: Boolean = true): LocationPermissionState {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current

    // Seeded from a live check, so the status starts as granted or denied, never as permanently
    // denied.
    val permissionStatus = remember {
        mutableStateOf(
            if (hasLocationPermission(context)) PERMISSION_GRANTED else PERMISSION_DENIED
        )
    }
    // Action to run once a pending permission request is granted
    val pendingAction = remember { mutableStateOf<(() -> Unit)?>(null) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permissionStatus.value = when {
            isGranted -> PERMISSION_GRANTED
            // After a denial, a rationale that can still be shown means the user can be asked
            // again. Otherwise, or when the context is not a ComponentActivity, the denial is
            // treated as permanent.
            activity != null &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) -> PERMISSION_DENIED
            else -> PERMISSION_PERMANENTLY_DENIED
        }

        if (isGranted) {
            pendingAction.value?.invoke()
        } else if (permissionStatus.value == PERMISSION_PERMANENTLY_DENIED) {
            showPermissionSettingDialog(context)
        }
        // Cleared after every result, so a denied request drops its action instead of running it
        // on a later grant.
        pendingAction.value = null
    }

    // Keyed on Unit, so the launch-time request happens once while this composable stays in
    // composition.
    LaunchedEffect(Unit) {
        if (requestOnLaunch && !hasLocationPermission(context)) {
            launcher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (hasLocationPermission(context)) {
                    permissionStatus.value = PERMISSION_GRANTED
                } else if (permissionStatus.value == PERMISSION_GRANTED) {
                    permissionStatus.value = PERMISSION_DENIED
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    return LocationPermissionState(
        isGranted = permissionStatus.value == PERMISSION_GRANTED,
        status = permissionStatus.value,
        requestPermissionWithAction = { onGranted: (() -> Unit)? ->
            if (hasLocationPermission(context)) {
                onGranted?.invoke()
            } else {
                // A second call made before the result arrives replaces the earlier stored action.
                pendingAction.value = onGranted
                launcher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    )
}

private fun showPermissionSettingDialog(context: Context) {
    globalDialogState.show(
        DialogData(
            title = "위치 권한이 꺼져있어요",
            message = """
                    오프아웃앱을 이용하기 위해서는
                    설정에서 위치 권한을 허용해주세요.
                """.trimIndent(),
            confirmText = "설정으로 이동",
            dismissText = "나중에",
            onConfirm = {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
                context.startActivity(intent)
            }
        )
    )
}
