// Stand-in for the Samsung Health data SDK (not served by any registry here): the data types
// DataTypes.kt names, the fields the app reads, and the step total.
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.data.entries.ExerciseSession

/** A named value of a data point. */
data class Field<T>(val name: String)

sealed class DataType(val name: String) {
    open val allFields: List<Field<*>> = emptyList()
    val readDataRequestBuilder: ReadDataRequest.Builder<HealthDataPoint> get() = ReadDataRequest.Builder(this)

    class SleepType : DataType("sleep")
    class StepsType : DataType("steps") {
        override val allFields: List<Field<*>> = listOf(COUNT)

        companion object {
            val COUNT = Field<Long>("count")

            /** Steps summed over each group of the time filter. */
            val TOTAL by lazy { AggregateOperation(DataTypes.STEPS) { points -> points.sumOf { it.getValue(COUNT) ?: 0L } } }
        }
    }
    class HeartRateType : DataType("heart_rate")
    class ExerciseType : DataType("exercise") {
        override val allFields: List<Field<*>> = listOf(SESSIONS)

        companion object {
            val SESSIONS = Field<List<ExerciseSession>>("sessions")
        }
    }
    class ExerciseLocationType : DataType("exercise_location")
    class SkinTemperatureType : DataType("skin_temperature")
    class BloodOxygenType : DataType("blood_oxygen")
    class ActivitySummaryType : DataType("activity_summary")
    class FloorsClimbedType : DataType("floors_climbed")
    class BloodGlucoseType : DataType("blood_glucose")
    class BloodPressureType : DataType("blood_pressure")
    class BodyCompositionType : DataType("body_composition")
    class SleepGoalType : DataType("sleep_goal")
    class StepsGoalType : DataType("steps_goal")
    class ActiveCaloriesBurnedGoalType : DataType("active_calories_burned_goal")
    class ActiveTimeGoalType : DataType("active_time_goal")
    class WaterIntakeType : DataType("water_intake")
    class WaterIntakeGoalType : DataType("water_intake_goal")
    class NutritionType : DataType("nutrition")
    class NutritionGoalType : DataType("nutrition_goal")
    class EnergyScoreType : DataType("energy_score")
    class UserProfileDataType : DataType("user_profile")

    override fun toString(): String = name
}
