package com.pelrerio.platform.model

/**
 * 파일 업로드 응답
 */
data class FileUploadResponse(
    val code: Int,
    val result: String
)
