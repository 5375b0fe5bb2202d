/*
 * Declares the text-to-speech call, which posts a TTSRequest as Gson-encoded JSON and decodes the
 * TTSResponse.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.ai.request.TTSRequest
import com.pelrerio.platform.model.dto.ai.response.TTSResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface AIApi {
    @POST("/api/ai/tts")
    suspend fun getTTS(@Body request: TTSRequest): TTSResponse
}
