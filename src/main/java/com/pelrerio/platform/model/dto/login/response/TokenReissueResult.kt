/*
 * Holds a required accessToken and an optional phoneReverifyRequired string that defaults to null.
 */
package com.pelrerio.platform.model.dto.login.response

data class TokenReissueResult(
    val accessToken: String,
    val phoneReverifyRequired: String? = null
)
