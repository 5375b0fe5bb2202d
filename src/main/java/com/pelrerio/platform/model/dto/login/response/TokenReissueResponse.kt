/*
 * Has ApiResponse's code, result and message fields without implementing it, and result may be
 * null.
 */
package com.pelrerio.platform.model.dto.login.response

data class TokenReissueResponse(
    val code: Int,
    val result: TokenReissueResult?,
    val message: String? = null
)
