// Stand-in for the Kakao SDK (not served by any registry here): the token a Kakao login hands back.
package com.kakao.sdk.auth.model

/**
 * The real token also carries refresh token and expiry times.
 */
data class OAuthToken(val accessToken: String)
