/*
 * Declares the Retrofit call that posts a reissue request to get a new access token.
 */
package com.pelrerio.platform.network

import com.pelrerio.platform.model.dto.login.request.TokenReissueRequest
import com.pelrerio.platform.model.dto.login.response.TokenReissueResponse

import retrofit2.http.Body
import retrofit2.http.POST

interface LoginApi {
    /**
     * This suspending call returns the decoded response body.
     */
    @POST("/api/login/reissue/access/token")
    suspend fun reissueAccessToken(
        @Body request: TokenReissueRequest
    ): TokenReissueResponse
}
