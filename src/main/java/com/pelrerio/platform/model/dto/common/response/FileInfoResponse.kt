package com.pelrerio.platform.model.dto.common.response

/**
 * Same shape as ApiResponse but doesn't implement it; result and message default to null.
 */
data class FileInfoResponse(
    val code: Int,
    val result: FileInfo? = null, // 서버 응답에서 FileInfo 데이터 (옵셔널)
    val message: String? = null // 추가적으로 받는 message 필드 (옵셔널)
)
