/*
 * Declares a single GET that returns the member as a MemberResponse.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.member.response.MemberResponse
import retrofit2.http.GET

interface MemberApi {
    @GET("/api/member")
    suspend fun getMember(): MemberResponse
}
