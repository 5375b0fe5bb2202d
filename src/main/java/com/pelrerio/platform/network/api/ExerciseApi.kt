/*
 * Declares the calls that start and end a member's exercise session, with a separate start call
 * for channel exercise.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.exercise.request.ExerciseChannelStartRequest
import com.pelrerio.platform.model.dto.exercise.request.ExerciseEndRequest
import com.pelrerio.platform.model.dto.exercise.response.ExerciseEndResponse
import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

interface ExerciseApi {
    /**
     * Takes no body; Retrofit still sends an empty one because POST requires a body.
     */
    @POST("/api/member/exercise/start")
    suspend fun startExercise(): ExerciseStartResponse
    
    @PUT("/api/member/exercise/end")
    suspend fun endExercise(@Body request: ExerciseEndRequest): ExerciseEndResponse
    
    /**
     * Returns the same ExerciseStartResponse as startExercise, so callers can handle both starts
     * alike.
     */
    @POST("/api/member/exercise/channel/start")
    suspend fun startChannelExercise(@Body request: ExerciseChannelStartRequest): ExerciseStartResponse
}
