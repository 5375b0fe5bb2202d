/*
 * Status code plus a non-null String result, without implementing ApiResponse.
 */
package com.pelrerio.platform.model.dto.common.response

data class FileUploadResponse(
    val code: Int,
    val result: String
)
