package com.pelrerio.platform.network

import okhttp3.ResponseBody

import retrofit2.http.GET

/**
 * 테스트용 API
 */
interface TestApi {

    /**
     * 진행 중인 챌린지 목록 조회 - Raw ResponseBody
     */
    @GET("/api/challenge/ongoing")
    suspend fun getOngoingChallenges(
    ): ResponseBody
}
