/*
 * Requests a new access token from the login API using a refresh token.
 */
package com.pelrerio.platform.repository

import com.pelrerio.platform.model.dto.login.request.TokenReissueRequest
import com.pelrerio.platform.model.dto.login.response.TokenReissueResponse
import com.pelrerio.platform.network.RetrofitClient

object LoginRepository {

    private val api = RetrofitClient.loginApi

    suspend fun reissueAccessToken(
        refreshToken: String
    ): TokenReissueResponse {
        // Wraps the refresh token in a TokenReissueRequest, so callers need to pass only the
        // string.
        return api.reissueAccessToken(
            TokenReissueRequest(refreshToken)
        )
    }
}
