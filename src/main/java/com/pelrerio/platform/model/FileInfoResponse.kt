package com.pelrerio.platform.model

/**
 * 파일 정보 조회 응답
 */
data class FileInfoResponse(
    val code: Int,
    val result: FileInfo? = null,
    val message: String? = null
)
