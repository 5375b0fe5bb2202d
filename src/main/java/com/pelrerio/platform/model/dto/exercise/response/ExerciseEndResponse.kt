/*
 * Carries a status code, an untyped optional result and an optional message as an ApiResponse,
 * with result and message defaulting to null.
 */
package com.pelrerio.platform.model.dto.exercise.response

import com.pelrerio.platform.model.dto.common.ApiResponse

data class ExerciseEndResponse(
    override val code: Int,
    override val result: Any? = null,
    override val message: String? = null
) : ApiResponse<Any?>
