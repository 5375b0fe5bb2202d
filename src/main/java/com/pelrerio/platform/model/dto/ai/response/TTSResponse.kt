package com.pelrerio.platform.model.dto.ai.response

import com.pelrerio.platform.model.dto.common.ApiResponse

/**
 * TTS API 응답 DTO
 *  - result: 재생할 음성 파일 URL
 */
data class TTSResponse(
    override val code: Int,
    override val result: TTSResult? = null,
    override val message: String? = null,
) : ApiResponse<TTSResult>
