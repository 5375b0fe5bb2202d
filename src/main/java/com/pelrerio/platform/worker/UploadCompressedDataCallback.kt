/*
 * Reports to a Boolean callback whether a data upload succeeded, treating network errors as false
 * and judging any response by its HTTP status alone.
 */
package com.pelrerio.platform.worker

import android.util.Log
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import io.sentry.android.core.SentryLogcatAdapter

class UploadCompressedDataCallback(private val callback: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        SentryLogcatAdapter.e("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 네트워크 오류: ${e.message}")
        callback(false)
    }
    
    override fun onResponse(call: Call, response: Response) {
        response.use {
            // isSuccessful means a status from 200 to 299; the response body is never read.
            val success = response.isSuccessful
            Log.d("[HTK]HealthKitBackgroundSyncWorker", "데이터 업로드 ${if (success) "성공" else "실패"}: HTTP ${response.code}")
            callback(success)
        }
    }
}
