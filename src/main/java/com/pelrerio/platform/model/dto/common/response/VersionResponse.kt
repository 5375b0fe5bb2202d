package com.pelrerio.platform.model.dto.common.response

import com.pelrerio.platform.model.UpdateResult
import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * 앱 버전 조회 응답 DTO
 */
data class VersionResponse(
    override val code: Int,
    override val result: UpdateResult? = null,
    override val message: String? = null,
) : ApiResponse<UpdateResult>
