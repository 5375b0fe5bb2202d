/*
 * Fetches member data from the member API with no arguments and returns the response unchanged.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.dto.member.response.MemberResponse
import com.pelrerio.platform.network.RetrofitClient

object MemberRepository {

    private val api = RetrofitClient.memberApi

    suspend fun getMember(): MemberResponse =
        api.getMember()
}
