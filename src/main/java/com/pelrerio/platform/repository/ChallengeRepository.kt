/*
 * Passes challenge and GPS mission calls straight to the challenge API from RetrofitClient, with
 * no state, checks or error handling of its own. Challenges are keyed by challengeNo, and each
 * mission call except startGpsMission1 also needs a memberMissionNo. Any exception thrown by the
 * API goes straight to the calling coroutine.
 */
package com.pelrerio.platform.repository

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
import com.pelrerio.platform.network.RetrofitClient

object ChallengeRepository {

    /**
     * Set once when the object is first initialised, and every function below uses this same API
     * instance.
     */
    private val api = RetrofitClient.challengeApi

    suspend fun startChallenge(
        challengeNo: String
    ): ChallengeStartResponse = api.startChallenge(challengeNo)

    suspend fun endChallenge(
        request: ChallengeEndRequest
    ): ChallengeEndResponse = api.endChallenge(request)

    suspend fun getGpsToday(
        challengeNo: String
    ): GpsTodayResponse = api.getGpsToday(challengeNo)

    /**
     * Unlike every other mission call here, this takes only challengeNo and no memberMissionNo.
     */
    suspend fun startGpsMission1(
        challengeNo: String
    ): GpsMission1StartResponse = api.startGpsMission1(challengeNo)

    suspend fun stopGpsMission1(
        challengeNo: String,
        memberMissionNo: String
    ): GpsMission1StopResponse = api.stopGpsMission1(challengeNo, memberMissionNo)

    /**
     * The two end calls are the only mission calls here that send a request body along with
     * challengeNo and memberMissionNo.
     */
    suspend fun endGpsMission1(
        challengeNo: String,
        memberMissionNo: String,
        request: GpsMission1EndRequest
    ): GpsMission1EndResponse = api.endGpsMission1(challengeNo, memberMissionNo, request)

    /**
     * Unlike startGpsMission1, starting mission 2 needs a memberMissionNo as well as the
     * challengeNo.
     */
    suspend fun startGpsMission2(
        challengeNo: String,
        memberMissionNo: String
    ): GpsMission2StartResponse = api.startGpsMission2(challengeNo, memberMissionNo)

    suspend fun stopGpsMission2(
        challengeNo: String,
        memberMissionNo: String
    ): GpsMission2StopResponse = api.stopGpsMission2(challengeNo, memberMissionNo)

    suspend fun endGpsMission2(
        challengeNo: String,
        memberMissionNo: String,
        request: GpsMission2EndRequest
    ): GpsMission2EndResponse = api.endGpsMission2(challengeNo, memberMissionNo, request)
}
