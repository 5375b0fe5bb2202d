package com.pelrerio.platform.network

import com.pelrerio.platform.model.dto.exercise.request.ExerciseEndRequest
import com.pelrerio.platform.model.dto.exercise.response.ExerciseEndResponse
import com.pelrerio.platform.model.dto.exercise.response.ExerciseStartResponse

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * 운동 관련 API
 */
interface ExerciseApi {

    /**
     * 운동 시작
     */
    @POST("/api/member/exercise/start")
    suspend fun startExercise(): ExerciseStartResponse

    /**
     * 운동 종료
     */
    @PUT("/api/member/exercise/end")
    suspend fun endExercise(
        @Body request: ExerciseEndRequest
    ): ExerciseEndResponse
}
