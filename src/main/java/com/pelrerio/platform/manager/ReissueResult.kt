/*
 * Models a token reissue outcome: a new access token, or a failure reason.
 */
package com.pelrerio.platform.manager

sealed class ReissueResult {
    data class Success(val accessToken: String) : ReissueResult()
    data class Failure(val reason: String) : ReissueResult()
}
