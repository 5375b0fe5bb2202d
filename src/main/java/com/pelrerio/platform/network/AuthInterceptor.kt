/*
 * Adds a Bearer token to requests aimed at the app's own API and retries once after reissuing the
 * token when such a request gets a 401. Requests to other hosts and to the reissue endpoint pass
 * through untouched. On a 401 it blocks the calling OkHttp thread while JwtTokenManager reissues.
 * On success it returns the single retry; on failure it reports to Sentry, triggers a forced
 * logout and returns the original 401.
 */
package com.pelrerio.platform.network

import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.manager.ReissueResult
import com.pelrerio.platform.utils.SentryUtils
import io.sentry.SentryLevel
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * JWT 토큰 인터셉터 (Kotlin)
 * 자체 API 요청에 JWT 토큰을 자동으로 헤더에 추가합니다.
 */
class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The full URL string serves both the prefix check below and the Sentry context when
        // reissue fails.
        val requestUrl = originalRequest.url.toString()

        // 자체 API url이 아니거나 토큰 재발급 요청인 경우 그대로 반환
        if (!requestUrl.startsWith(ServerConfig.apiBaseUrl) || requestUrl.contains(
                "/api/login/reissue/access/token"
            )
        ) {
            // Letting the reissue call through unchanged means a 401 from it never starts another
            // reissue attempt here.
            return chain.proceed(originalRequest)
        }

        // 액세스 토큰 가져오기
        val accessToken = JwtTokenManager.accessToken

        // 액세스 토큰이 없어도 엔드포인트 요청
        val requestBuilder: Request
        // A null or empty token sends the request without an Authorization header; a resulting 401
        // still goes through reissue, with that token passed in.
        if (!accessToken.isNullOrEmpty()) {
            requestBuilder = originalRequest.newBuilder()
                .header("Authorization", "Bearer $accessToken")
                .build()
        } else {
            requestBuilder = originalRequest
        }

        // Response 그대로 보냄
        val response = chain.proceed(requestBuilder)

        // 401 Unauthorized 응답 시 토큰 재발급 후 재시도
        if (response.code == 401) {
            Timber.tag("[Auth]").d("🌐 AuthInterceptor: 401 Unauthorized 감지 - 토큰 재발급 시도")

            // 토큰 재발급 시도 (coroutine을 동기적으로 실행)
            val reissueResult = runBlocking { JwtTokenManager.reissueAccessToken(accessToken) }

            when (reissueResult) {
                is ReissueResult.Success -> {
                    Timber.tag("[Auth]")
                        .d("🌐 AuthInterceptor: 토큰 재발급 성공, 요청 재시도")
                    // 응답 body 정리
                    response.close()
                    // 새 액세스 토큰으로 요청 재시도
                    val retryRequest = originalRequest.newBuilder()
                        .header(
                            "Authorization",
                            "Bearer ${reissueResult.accessToken}"
                        )
                        .build()
                    // The retry's response is returned as is; a second 401 here does not trigger
                    // another reissue.
                    return chain.proceed(retryRequest)
                }

                is ReissueResult.Failure -> {
                    Timber.tag("[Auth]")
                        .d("🌐 AuthInterceptor: 토큰 재발급 실패 (${reissueResult.reason}) - 강제 로그아웃 처리")

                    // 세션 만료 캡처
                    SentryUtils.captureMessage(
                        "토큰 재발급 실패 - 강제 로그아웃",
                        mapOf(
                            "url" to requestUrl,
                            "method" to originalRequest.method,
                            "token_exists" to (accessToken != null).toString(),
                            "failure_reason" to reissueResult.reason
                        ),
                        level = SentryLevel.ERROR
                    )

                    JwtTokenManager.handleForceLogout(
                        403, "로그인 정보가 만료되었습니다.\n다시 로그인해주세요."
                    )
                    // The 401 response was not closed in this branch, so the caller can still read
                    // its body.
                    return response
                }
            }
        }

        return response
    }
}
