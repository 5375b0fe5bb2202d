/*
 * Declares the challenge calls: start and end of a challenge, start, stop and end for each of two
 * GPS missions, and a daily GPS query. Every mission call except the mission 1 start is addressed
 * by both challengeNo and memberMissionNo in the path. These are suspend functions that return a
 * body type, so each one throws HttpException on a non-2xx status.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.challenge.request.ChallengeEndRequest
import com.pelrerio.platform.model.dto.challenge.request.GpsMission1EndRequest
import com.pelrerio.platform.model.dto.challenge.request.GpsMission2EndRequest
import com.pelrerio.platform.model.dto.challenge.response.ChallengeEndResponse
import com.pelrerio.platform.model.dto.challenge.response.ChallengeStartResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission1EndResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission1StartResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission1StopResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission2EndResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission2StartResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsMission2StopResponse
import com.pelrerio.platform.model.dto.challenge.response.GpsTodayResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ChallengeApi {
    
    @POST("/api/v2/challenge/start/{challengeNo}")
    suspend fun startChallenge(@Path("challengeNo") challengeNo: String): ChallengeStartResponse
    
    /**
     * Sent as PUT with no path parameter, so the server gets only what ChallengeEndRequest
     * carries.
     */
    @PUT("/api/v2/challenge/end")
    suspend fun endChallenge(@Body request: ChallengeEndRequest): ChallengeEndResponse
    
    @POST("/api/v2/challenge/gps/mission1/start/{challengeNo}")
    suspend fun startGpsMission1(@Path("challengeNo") challengeNo: String): GpsMission1StartResponse
    
    /**
     * Stop and end share the same path shape and differ only in the verb segment and in end's
     * request body.
     */
    @POST("/api/v2/challenge/gps/mission1/stop/{challengeNo}/{memberMissionNo}")
    suspend fun stopGpsMission1(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission1StopResponse
    
    @POST("/api/v2/challenge/gps/mission1/end/{challengeNo}/{memberMissionNo}")
    suspend fun endGpsMission1(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String,
        @Body request: GpsMission1EndRequest
    ): GpsMission1EndResponse
    
    /**
     * Unlike mission 1, the mission 2 start already needs a memberMissionNo, so the caller must
     * hold one before starting it.
     */
    @POST("/api/v2/challenge/gps/mission2/start/{challengeNo}/{memberMissionNo}")
    suspend fun startGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission2StartResponse
    
    @POST("/api/v2/challenge/gps/mission2/stop/{challengeNo}/{memberMissionNo}")
    suspend fun stopGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission2StopResponse
    
    @POST("/api/v2/challenge/gps/mission2/end/{challengeNo}/{memberMissionNo}")
    suspend fun endGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String,
        @Body request: GpsMission2EndRequest
    ): GpsMission2EndResponse
    
    /**
     * The only GET here; it sends no body and takes challengeNo as its sole input.
     */
    @GET("/api/v2/challenge/gps/today/{challengeNo}")
    suspend fun getGpsToday(@Path("challengeNo") challengeNo: String): GpsTodayResponse
}
