/*
 * Platform-state exception whose resolve starts an activity for the user to fix the condition: a
 * store page when the platform is missing or outdated, the app details screen when it is disabled,
 * and its launcher entry when it is not initialized. The error code picks the branch, and
 * hasResolution gates only the store branch.
 */
package com.samsung.android.sdk.health.data.error

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.samsung.android.sdk.health.data.internal.ActivityGuard

class ResolvablePlatformException internal constructor(
    errorCode: Int?,
    errorMessage: String,
    val hasResolution: Boolean
) : HealthDataException(errorCode, errorMessage) {
    /**
     * Both ActivityGuard checks run before any branch; for codes 3000 and 3001 with hasResolution
     * false, nothing is launched.
     */
    fun resolve(activity: Activity) {
        ActivityGuard.checkArgument(activity)
        ActivityGuard.checkActivity(activity)
        when (errorCode) {
            // Missing or outdated platform: open its store page
            ErrorCode.ERR_PLATFORM_NOT_INSTALLED, ErrorCode.ERR_OLD_VERSION_PLATFORM -> if (hasResolution) {
                // Uses the store deep link only when the store package is installed and enabled;
                // if it is disabled or NameNotFoundException is thrown, the market link is used.
                val url = try {
                    if (activity.baseContext.packageManager
                            .getPackageInfo("com.sec.android.app.samsungapps", 0)
                            .applicationInfo.enabled
                    ) {
                        "samsungapps://ProductDetail/com.sec.android.app.shealth"
                    } else {
                        "market://details?id=com.sec.android.app.shealth"
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    "market://details?id=com.sec.android.app.shealth"
                }
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            // Opens the system app-info screen for the platform package, where the user can
            // re-enable it.
            ErrorCode.ERR_PLATFORM_DISABLED -> {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.sec.android.app.shealth")
                    )
                )
            }
            ErrorCode.ERR_PLATFORM_NOT_INITIALIZED -> {
                activity.startActivity(
                    Intent(Intent.ACTION_MAIN).apply {
                        // setPackage restricts the launcher intent to the platform app, so no
                        // other launcher activity can match it.
                        setPackage("com.sec.android.app.shealth")
                        addCategory(Intent.CATEGORY_LAUNCHER)
                    }
                )
            }
        }
    }

    companion object
}
