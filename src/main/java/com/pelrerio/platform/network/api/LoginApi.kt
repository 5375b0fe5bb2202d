/*
 * Declares the access-token reissue call, which like every API here runs through the shared
 * client's AuthInterceptor and ResponseInterceptor.
 */
package com.pelrerio.platform.network.api

import com.pelrerio.platform.model.dto.login.request.TokenReissueRequest
import com.pelrerio.platform.model.dto.login.response.TokenReissueResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginApi {
    @POST("/api/login/reissue/access/token")
    suspend fun reissueAccessToken(@Body request: TokenReissueRequest): TokenReissueResponse
}
