/*
 * Request body holding a refreshToken, which Gson writes under exactly that key.
 */
package com.pelrerio.platform.model.dto.login.request

import com.google.gson.annotations.SerializedName

data class TokenReissueRequest(
    @SerializedName("refreshToken")
    val refreshToken: String
)
