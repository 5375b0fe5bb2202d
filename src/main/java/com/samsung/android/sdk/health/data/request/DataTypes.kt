/*
 * Gathers the health data type constants in one companion object, so callers use shared instances
 * such as DataTypes.STEPS instead of constructing DataType subclasses themselves. Each constant is
 * created once, when the companion is initialised, and keeps its specific subtype, so HEART_RATE
 * is seen as DataType.HeartRateType rather than the base DataType. @JvmField makes each constant a
 * plain static field for Java callers, with no getter.
 */
package com.samsung.android.sdk.health.data.request

interface DataTypes {
    companion object {
        @JvmField val SLEEP: DataType.SleepType = DataType.SleepType()
        @JvmField val STEPS: DataType.StepsType = DataType.StepsType()
        @JvmField val HEART_RATE: DataType.HeartRateType = DataType.HeartRateType()
        @JvmField val EXERCISE: DataType.ExerciseType = DataType.ExerciseType()
        @JvmField val EXERCISE_LOCATION: DataType.ExerciseLocationType = DataType.ExerciseLocationType()
        @JvmField val SKIN_TEMPERATURE: DataType.SkinTemperatureType = DataType.SkinTemperatureType()
        @JvmField val BLOOD_OXYGEN: DataType.BloodOxygenType = DataType.BloodOxygenType()
        @JvmField val ACTIVITY_SUMMARY: DataType.ActivitySummaryType = DataType.ActivitySummaryType()
        @JvmField val FLOORS_CLIMBED: DataType.FloorsClimbedType = DataType.FloorsClimbedType()
        @JvmField val BLOOD_GLUCOSE: DataType.BloodGlucoseType = DataType.BloodGlucoseType()
        @JvmField val BLOOD_PRESSURE: DataType.BloodPressureType = DataType.BloodPressureType()
        @JvmField val BODY_COMPOSITION: DataType.BodyCompositionType = DataType.BodyCompositionType()
        /**
         * Goals are constants separate from the measurements they relate to, for example
         * SLEEP_GOAL alongside SLEEP and STEPS_GOAL alongside STEPS.
         */
        @JvmField val SLEEP_GOAL: DataType.SleepGoalType = DataType.SleepGoalType()
        @JvmField val STEPS_GOAL: DataType.StepsGoalType = DataType.StepsGoalType()
        @JvmField val ACTIVE_CALORIES_BURNED_GOAL: DataType.ActiveCaloriesBurnedGoalType = DataType.ActiveCaloriesBurnedGoalType()
        @JvmField val ACTIVE_TIME_GOAL: DataType.ActiveTimeGoalType = DataType.ActiveTimeGoalType()
        @JvmField val WATER_INTAKE: DataType.WaterIntakeType = DataType.WaterIntakeType()
        @JvmField val WATER_INTAKE_GOAL: DataType.WaterIntakeGoalType = DataType.WaterIntakeGoalType()
        @JvmField val NUTRITION: DataType.NutritionType = DataType.NutritionType()
        @JvmField val NUTRITION_GOAL: DataType.NutritionGoalType = DataType.NutritionGoalType()
        @JvmField val ENERGY_SCORE: DataType.EnergyScoreType = DataType.EnergyScoreType()
        /**
         * USER_PROFILE is the only constant whose subtype name ends in DataType rather than Type.
         */
        @JvmField val USER_PROFILE: DataType.UserProfileDataType = DataType.UserProfileDataType()
    }
}
