/*
 * Handles the OkHttp response of a presigned-URL request and passes the outcome to a plain
 * function callback rather than a coroutine. The callback gets the URL on success. It gets null on
 * a network error, a non-2xx HTTP status, a body code other than 200, a missing result object or
 * an unparsable body. Errors go to SentryLogcatAdapter, success only to Logcat.
 */
package com.pelrerio.platform.worker

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class PresignedUrlCallback(private val callback: (String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 네트워크 오류: ${e.message}")
        callback(null)
    }
    
    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the callback has run, whichever branch is taken.
        response.use {
            if (response.isSuccessful) {
                try {
                    val responseBody = response.body?.string()
                    val json = JSONObject(responseBody ?: "")
                    // The API's own status lives in the body's code field; -1 stands in when it is
                    // absent, which fails the check below.
                    val code = json.optInt("code", -1)
                    
                    if (code == 200) {
                        val result = json.optJSONObject("result")
                        // The safe call yields null when result is missing or not an object, which
                        // selects the error branch.
                        val presignedUrl = result?.optString("presignedUrl")
                        
                        if (presignedUrl != null) {
                            Log.d("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 성공")
                            callback(presignedUrl)
                        } else {
                            SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL이 응답에 없음")
                            callback(null)
                        }
                    } else {
                        SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 API 실패 - 응답 코드: $code")
                        callback(null)
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 응답 파싱 오류: ${e.message}")
                    callback(null)
                }
            } else {
                SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "Presigned URL 조회 HTTP 오류: ${response.code}")
                callback(null)
            }
        }
    }
}
