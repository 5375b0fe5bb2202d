package com.pelrerio.platform.impl

import com.dortalor.basic2.utils.Debug
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the whole archive as one PUT body to a presigned URL; the URL itself carries the
 * authorization, so no auth header is added.
 */
private suspend fun uploadZipFileBody(data: ByteArray, presignedUrl: String) {
    withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val requestBody = data.toRequestBody("application/zip".toMediaType())
        val putRequest = Request.Builder()
            .url(presignedUrl)
            .put(requestBody)
            .build()
        // execute() blocks, hence the IO dispatcher; any non-2xx code surfaces as IOException to
        // the caller.
        val response = client.newCall(putRequest).execute()
        Debug.printLog("###", "🔍 업로드 응답 상태코드: ${response.code}")
        if (!response.isSuccessful) throw IOException("Upload failed with response code: ${response.code}")
        Debug.printLog("###", "✅ zip 파일 업로드 성공")
    }
}
