/*
 * Observes every response to report errors to Sentry and to show a session-expiry dialog, then
 * returns the response unchanged. Transport exceptions are reported and rethrown. The JSON body's
 * "code" field is checked separately from the HTTP status: a body code of 400 or 500 is reported
 * at INFO or ERROR level. HTTP 401 or 498 opens the global login-expired dialog unless
 * JwtTokenManager marks a duplicate login as already being handled.
 */
package com.pelrerio.platform.network

import com.pelrerio.platform.manager.JwtTokenManager
import com.pelrerio.platform.ui.components.DialogData
import com.pelrerio.platform.ui.components.globalDialogState
import com.pelrerio.platform.utils.SentryUtils
import io.sentry.SentryLevel
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * OkHttp Response Interceptor
 * API 응답의 공통 에러 처리를 담당
 */
class ResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // 네트워크 오류
            handleNetworkError(request, e)
            // Rethrowing keeps the failure visible to the caller; this interceptor only records
            // it.
            throw e
        }

        // Response body를 읽어서 code 확인
        try {
            // peekBody copies the whole body into memory without consuming the original stream, so
            // the caller can still read it afterwards.
            val responseBody = response.peekBody(Long.MAX_VALUE)
            val bodyString = responseBody.string()

            if (bodyString.isNotEmpty()) {
                // A non-object body such as a JSON array or an HTML page makes JSONObject throw,
                // which lands in the catch below.
                val jsonResponse = JSONObject(bodyString)

                // code 필드가 있는 경우에만 처리
                if (jsonResponse.has("code")) {
                    // The body code is independent of the HTTP status; for example, HTTP 200 with
                    // {"code":400} is still reported as a business error.
                    val code = jsonResponse.getInt("code")
                    val message =
                        jsonResponse.optString("message", null) // null safety: 필드가 없으면 null

                    // Any other body code, including 401, is ignored here.
                    when (code) {
                        // 비즈니스 에러
                        400 -> handleBusinessError(request, code, message)

                        // 500 서버 오류
                        500 -> handleApiError(request, code, message)

                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            // Parse failures are only logged at debug level and never change or block the
            // response.
            Timber.tag("[Network]")
                .d("ResponseInterceptor: Parsing error or no code field")
        }

        // 기존 HTTP 레벨 에러 처리
        when (response.code) {
            // This check uses the HTTP status line, not the body code read above.
            401 -> {
                // 중복 로그인 처리 중이 아닐 때만 세션 만료 처리
                if (!JwtTokenManager.isDuplicateLoginHandled) {
                    handleSessionExpiredError(request, 401)
                }
            }

            498 -> {
                // 중복 로그인 처리 중이 아닐 때만 세션 만료 처리
                if (!JwtTokenManager.isDuplicateLoginHandled) {
                    handleSessionExpiredError(request, 498)
                }
            }
        }

        // The original response is returned with its body still unread.
        return response
    }

    /**
     * [401/498] 세션 만료 에러 처리
     */
    private fun handleSessionExpiredError(request: Request, code: Int) {
        // Runs once for each 401 or 498 response that passes the flag check, so concurrent failing
        // requests can each trigger a Sentry event and a dialog.
        Timber.tag("[Network]").d("Session Expired - User needs to login again")

        // Sentry에 세션 만료 기록
        SentryUtils.captureMessage(
            "세션 만료 ($code)",
            mapOf(
                "url" to request.url.toString(),
                "method" to request.method,
                "code" to code.toString()
            ),
            level = SentryLevel.WARNING
        )

        // 로그인 만료 다이얼로그 표시
        globalDialogState.show(
            DialogData(
                title = "로그인 만료",
                message = "로그인 정보가 만료되었습니다.\n다시 로그인해주세요.",
                confirmText = "확인",
                onConfirm = {}
            )
        )
    }

    /**
     * [400] 비즈니스 에러 처리
     */
    private fun handleBusinessError(request: Request, code: Int, message: String?) {
        // A missing message is recorded as the literal text "null" in Sentry, so the key is always
        // present.
        Timber.tag("[Network]").d("Business Error ($code): $message")

        // Sentry에 비즈니스 에러 기록
        SentryUtils.captureMessage(
            "비즈니스 에러 ($code)",
            mapOf(
                "url" to request.url.toString(),
                "method" to request.method,
                "code" to code.toString(),
                "error_message" to (message ?: "null")
            ),
            level = SentryLevel.INFO
        )
    }

    /**
     * 500 API 에러 처리
     */
    private fun handleApiError(request: Request, code: Int, message: String?) {
        // Differs from the business-error handler only in its Sentry title and its ERROR level.
        Timber.tag("[Network]").d("API Error ($code): $message")

        // Sentry에 API 에러 기록
        SentryUtils.captureMessage(
            "서버 에러 ($code)",
            mapOf(
                "url" to request.url.toString(),
                "method" to request.method,
                "code" to code.toString(),
                "error_message" to (message ?: "null")
            ),
            level = SentryLevel.ERROR
        )
    }

    /**
     * 네트워크 에러 처리
     */
    private fun handleNetworkError(request: Request, exception: Throwable) {
        // Records the exception's simple class name, so different kinds of transport failure can
        // be told apart in Sentry.
        Timber.tag("[Network]").d("Network Error: ${exception.message}")

        // Sentry에 네트워크 에러 기록
        SentryUtils.captureMessage(
            "네트워크 에러",
            mapOf(
                "url" to request.url.toString(),
                "method" to request.method,
                "exception" to exception.javaClass.simpleName,
                "error_message" to (exception.message ?: "null")
            ),
            level = SentryLevel.ERROR
        )
    }
}
