/*
 * Holds the step sensor's starting count and the last date, and saves those two fields to
 * SharedPreferences and reads them back.
 */
package com.pelrerio.platform.model

import android.content.SharedPreferences

/**
 * 걸음수 카운터 데이터 모델
 */
data class StepCounterData(
    val baseSteps: Long = -1, // 센서 시작 걸음 수
    val lastDate: String = "",
    val todaySteps: Int = 0
) {
    /**
     * Only baseSteps and lastDate are written, so todaySteps is never stored, and apply() commits
     * asynchronously.
     */
    fun save(preferences: SharedPreferences) {
        preferences.edit()
            .putLong(KEY_BASE_STEPS, baseSteps)
            .putString(KEY_LAST_DATE, lastDate)
            .apply()
    }

    companion object {
        const val KEY_BASE_STEPS = "base_steps"
        const val KEY_LAST_DATE = "last_date"

        /**
         * Missing keys give the defaults: baseSteps -1 and todaySteps 0.
         */
        fun load(preferences: SharedPreferences): StepCounterData {
            return StepCounterData(
                baseSteps = preferences.getLong(KEY_BASE_STEPS, -1),
                lastDate = preferences.getString(KEY_LAST_DATE, "") ?: ""
            )
        }
    }
}
