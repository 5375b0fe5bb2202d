/*
 * Pairs a nullable MemberResult with an integer code and optional message, implementing
 * ApiResponse.
 */
package com.pelrerio.platform.model.dto.member.response

import com.pelrerio.platform.model.dto.common.ApiResponse

data class MemberResponse(
    override val code: Int,
    override val result: MemberResult?,
    override val message: String? = null
) : ApiResponse<MemberResult>
