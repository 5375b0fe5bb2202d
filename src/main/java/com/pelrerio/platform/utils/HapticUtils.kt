/*
 * Fires a single one-shot vibration. The vibrator comes from VibratorManager on API 31+ or from
 * the legacy service before that, and the call does nothing if the device has no vibrator. The
 * effect is tagged with alarm usage, through VibrationAttributes on API 33+ or AudioAttributes on
 * earlier versions.
 */
package com.pelrerio.platform.utils

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticUtils {
    /**
     * createOneShot throws IllegalArgumentException unless milliseconds is positive and amplitude
     * is 1–255 or VibrationEffect.DEFAULT_AMPLITUDE. The default 170 is two-thirds of 255. Callers
     * need the VIBRATE permission.
     */
    fun startHapticFeedback(context: Context, milliseconds: Long = 100, amplitude: Int = 170) {
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Without this check, the method would try to vibrate on hardware that has no vibrator, so
        // this guard makes such devices silently skip it.
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val effect = VibrationEffect.createOneShot(milliseconds, amplitude)
                val attrs = VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_ALARM)
                    .build()
                vibrator.vibrate(effect, attrs)
            } else {
                // Before API 33 the usage is passed through AudioAttributes
                vibrator.vibrate(
                    VibrationEffect.createOneShot(milliseconds, amplitude),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
            }
        }
    }
}
