package com.pelrerio.platform.network

import com.pelrerio.platform.model.dto.member.response.MemberResponse

import retrofit2.http.GET

/**
 * 회원 관련 API
 */
interface MemberApi {

    /**
     * 본인 조회 (내정보)
     */
    @GET("/api/member")
    suspend fun getMember(): MemberResponse
}
