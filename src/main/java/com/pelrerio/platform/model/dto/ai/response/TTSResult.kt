package com.pelrerio.platform.model.dto.ai.response

data class TTSResult(
    val ttsUrl: String? = null // 음성 파일 URL
)
