package com.pelrerio.platform.model

/**
 * 업데이트 확인 응답 데이터 클래스
 */
data class UpdateCheckResponse(
    val code: Int,
    val result: UpdateResult?,
    val message: String? = null
)
