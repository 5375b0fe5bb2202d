/*
 * Bridges an OkHttp callback into a suspended coroutine waiting for an anchor string. It resumes
 * with the value on success and with null on every network, HTTP, API-code or parsing failure, so
 * the caller needs only a null check. Failures go to SentryLogcatAdapter, while successes go only
 * to Logcat.
 */
package com.pelrerio.platform.worker

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class AnchorValueCallback(private val continuation: kotlin.coroutines.Continuation<String?>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 네트워크 오류: ${e.message}")
        continuation.resume(null)
    }
    
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every branch, including when parsing throws.
        response.use {
            if (response.isSuccessful) {
                try {
                    val responseBody = response.body?.string()
                    // A missing body becomes an empty string, which JSONObject rejects with an
                    // exception, so that case ends in the catch branch.
                    val json = JSONObject(responseBody ?: "")
                    val code = json.optInt("code", -1)
                    
                    // Success is judged by the code field inside the body, not the HTTP status: an
                    // HTTP 200 carrying {"code":500} still resumes null.
                    if (code == 200) {
                        val result = json.optString("result", null)
                        // A JSON null value comes back from optString as the text "null"
                        if (result != "null") {
                            if (result!!.isNotEmpty()) {
                                Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 조회 성공")
                                continuation.resume(result)
                            } else {
                                Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 없음")
                                continuation.resume(null)
                            }
                        } else {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Anchor 값 없음")
                            continuation.resume(null)
                        }
                    } else {
                        SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 API 실패 - 응답 코드: $code")
                        continuation.resume(null)
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 응답 파싱 오류: ${e.message}")
                    continuation.resume(null)
                }
            } else {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Anchor 조회 HTTP 오류: ${response.code}")
                continuation.resume(null)
            }
        }
    }
}
