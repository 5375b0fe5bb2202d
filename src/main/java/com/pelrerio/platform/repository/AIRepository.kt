/*
 * Forwards a text-to-speech request to the AI API held by RetrofitClient and returns its response
 * unchanged.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.dto.ai.request.TTSRequest
import com.pelrerio.platform.model.dto.ai.response.TTSResponse
import com.pelrerio.platform.network.RetrofitClient

object AIRepository {

    private val api = RetrofitClient.aiApi

    suspend fun getTTS(request: TTSRequest): TTSResponse =
        api.getTTS(request)
}
