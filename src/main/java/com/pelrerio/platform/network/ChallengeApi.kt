package com.pelrerio.platform.network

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

/**
 * 챌린지 관련 API
 */
interface ChallengeApi {

    /**
     * 챌린지 시작
     */
    @POST("/api/v2/challenge/start/{challengeNo}")
    suspend fun startChallenge(
        @Path("challengeNo") challengeNo: String
    ): ChallengeStartResponse

    /**
     * 챌린지 종료
     */
    @PUT("/api/v2/challenge/end")
    suspend fun endChallenge(
        @Body request: ChallengeEndRequest
    ): ChallengeEndResponse

    /**
     * GPS 챌린지 1 시작
     */
    @POST("/api/v2/challenge/gps/mission1/start/{challengeNo}")
    suspend fun startGpsMission1(
        @Path("challengeNo") challengeNo: String
    ): GpsMission1StartResponse

    /**
     * GPS 챌린지 2 시작
     */
    @POST("/api/v2/challenge/gps/mission2/start/{challengeNo}/{memberMissionNo}")
    suspend fun startGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission2StartResponse

    /**
     * GPS 챌린지 1 종료
     */
    @POST("/api/v2/challenge/gps/mission1/end/{challengeNo}/{memberMissionNo}")
    suspend fun endGpsMission1(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String,
        @Body request: GpsMission1EndRequest
    ): GpsMission1EndResponse

    /**
     * GPS 챌린지 2 종료
     */
    @POST("/api/v2/challenge/gps/mission2/end/{challengeNo}/{memberMissionNo}")
    suspend fun endGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String,
        @Body request: GpsMission2EndRequest
    ): GpsMission2EndResponse

    /**
     * GPS 챌린지 1 일시정지
     */
    @POST("/api/v2/challenge/gps/mission1/stop/{challengeNo}/{memberMissionNo}")
    suspend fun stopGpsMission1(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission1StopResponse

    /**
     * GPS 챌린지 2 일시정지
     */
    @POST("/api/v2/challenge/gps/mission2/stop/{challengeNo}/{memberMissionNo}")
    suspend fun stopGpsMission2(
        @Path("challengeNo") challengeNo: String,
        @Path("memberMissionNo") memberMissionNo: String
    ): GpsMission2StopResponse

    /**
     * 금일 GPS 챌린지 1, 2 기록 조회
     */
    @GET("/api/v2/challenge/gps/today/{challengeNo}")
    suspend fun getGpsToday(
        @Path("challengeNo") challengeNo: String
    ): GpsTodayResponse
}
