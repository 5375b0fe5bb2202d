/*
 * Starts and ends exercise sessions through the exercise API and keeps no state of its own.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.dto.exercise.request.ExerciseChannelStartRequest
import com.pelrerio.platform.model.dto.exercise.request.ExerciseEndRequest
import com.pelrerio.platform.model.dto.exercise.response.ExerciseEndResponse
import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResponse
import com.pelrerio.platform.network.RetrofitClient

object ExerciseRepository {

    private val api = RetrofitClient.exerciseApi

    suspend fun startExercise(): ExerciseStartResponse =
        api.startExercise()

    /**
     * Wraps channelNo in an ExerciseChannelStartRequest, so callers pass only the number. Both
     * start variants return ExerciseStartResponse, so callers can handle either one the same way.
     */
    suspend fun startChannelExercise(
        channelNo: String
    ): ExerciseStartResponse =
        api.startChannelExercise(
            ExerciseChannelStartRequest(channelNo)
        )

    suspend fun endExercise(
        request: ExerciseEndRequest
    ): ExerciseEndResponse =
        api.endExercise(request)
}
