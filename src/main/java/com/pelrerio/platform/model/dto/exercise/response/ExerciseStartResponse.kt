/*
 * Same ApiResponse shape, but the result is typed as a nullable ExerciseStartResult and has no
 * default, so every caller must pass it.
 */
package com.pelrerio.platform.model.dto.exercise.response

import com.pelrerio.platform.model.dto.common.ApiResponse

data class ExerciseStartResponse(
    override val code: Int,
    override val result: ExerciseStartResult?,
    override val message: String? = null
) : ApiResponse<ExerciseStartResult?>
