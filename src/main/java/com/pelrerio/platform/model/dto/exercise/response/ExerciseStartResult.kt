/*
 * Holds the single exerciseNo string carried as ExerciseStartResponse's result.
 */
package com.pelrerio.platform.model.dto.exercise.response

data class ExerciseStartResult(
    val exerciseNo: String
)
