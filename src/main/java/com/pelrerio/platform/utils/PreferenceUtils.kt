/*
 * Keeps two private SharedPreferences files apart. One holds any string the web page writes by
 * key. The other holds the app's own flags and the Health Connect denial counter. Every write uses
 * apply(), which updates memory at once and writes to disk in the background. Nothing here removes
 * a key.
 */
package com.pelrerio.platform.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences: values the web page stores through setValue/getValue (tokens among
 * them), whether the camera and notification permissions were ever requested, and the Health
 * Connect denial count.
 */
object PreferenceUtils {
    private const val PREFS_WEB = "web_storage"
    private const val PREFS_APP = "app_prefs"
    private const val KEY_CAMERA_REQUESTED = "camera_requested"
    private const val KEY_NOTIFICATION_REQUESTED = "notification_requested"
    private const val KEY_HEALTH_CONNECT_DENIED = "health_connect_denied_count"

    private fun web(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_WEB, Context.MODE_PRIVATE)

    private fun app(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)

    /**
     * Returns null for a key that was never written; no default string is substituted.
     */
    fun getWebKeyValue(context: Context, key: String): String? = web(context).getString(key, null)

    fun setWebKeyValue(context: Context, key: String, value: String) {
        web(context).edit().putString(key, value).apply()
    }

    /**
     * False until markCameraRequested runs once; nothing here clears it, so it records that the
     * app asked at some point, not whether the permission is granted now.
     */
    fun hasRequestedCamera(context: Context): Boolean = app(context).getBoolean(KEY_CAMERA_REQUESTED, false)

    fun markCameraRequested(context: Context) {
        app(context).edit().putBoolean(KEY_CAMERA_REQUESTED, true).apply()
    }

    /**
     * Same rule as the camera flag: it stays true once marked.
     */
    fun hasRequestedNotification(context: Context): Boolean = app(context).getBoolean(KEY_NOTIFICATION_REQUESTED, false)

    fun markNotificationRequested(context: Context) {
        app(context).edit().putBoolean(KEY_NOTIFICATION_REQUESTED, true).apply()
    }

    fun getHealthConnectDeniedCount(context: Context): Int = app(context).getInt(KEY_HEALTH_CONNECT_DENIED, 0)

    fun incrementHealthConnectDeniedCount(context: Context) {
        // Reads the stored count (0 when absent) and writes count + 1, so 2 becomes 3. The read
        // and the write are separate calls, not one edit.
        app(context).edit().putInt(KEY_HEALTH_CONNECT_DENIED, getHealthConnectDeniedCount(context) + 1).apply()
    }

    fun resetHealthConnectDeniedCount(context: Context) {
        // Stores an explicit 0 rather than removing the key; the getter returns 0 in both cases.
        app(context).edit().putInt(KEY_HEALTH_CONNECT_DENIED, 0).apply()
    }
}
