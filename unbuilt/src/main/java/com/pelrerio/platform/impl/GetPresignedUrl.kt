package com.pelrerio.platform.impl

import com.dortalor.basic2.utils.Debug
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

suspend fun getPresignedUrl(urlCallback: String): String = withContext(Dispatchers.IO) {
    val client = OkHttpClient()

    val request = Request.Builder().url(urlCallback).get().addHeader("Accept", "application/json").build()

    val response = client.newCall(request).execute()

    Debug.printLog("###", "🔍 HTTP 응답 상태코드: ${response.code}")

    if (!response.isSuccessful) throw IOException("Unexpected response code: ${response.code}")

    val responseBody = response.body?.string() ?: throw IOException("Empty response body")

    Debug.printLog("###", "🔍 API 응답: $responseBody")

    try {
        val apiResponse = WebAppCommandsManager.gson.fromJson(
            responseBody,
            WebAppCommandsManager.PresignedUrlApiResponse::class.java
        )

        Debug.printLog("###", "🔍 파싱된 apiResponse: $apiResponse")

        if (apiResponse.code != 200) throw IOException("API returned non-200 code: ${apiResponse.code}")

        val presignedUrl = apiResponse.result.presignedUrl
        Debug.printLog("###", "🔍 추출된 presignedUrl: $presignedUrl")

        if (presignedUrl.isBlank()) throw IOException("Presigned URL is blank. Response: $responseBody")

        return@withContext presignedUrl
    } catch (e: Exception) {
        // JSON 파싱 실패시 원본 응답 확인
        Debug.printLog("###", "❌ JSON 파싱 실패: ${e.message}")
        Debug.printLog("###", "❌ 원본 응답: $responseBody")

        // JSONObject로 재시도
        try {
            val json = JSONObject(responseBody)
            val code = json.getInt("code")
            Debug.printLog("###", "🔍 JSONObject code: $code")

            if (code != 200) throw IOException("API returned non-200 code: $code")

            val resultObj = json.getJSONObject("result")
            val presignedUrl = resultObj.getString("presignedUrl")
            Debug.printLog("###", "🔍 JSONObject로 추출한 presignedUrl: $presignedUrl")

            if (presignedUrl.isBlank()) throw IOException("Presigned URL is blank in JSON response. Response: $responseBody")

            return@withContext presignedUrl
        } catch (jsonException: Exception) {
            Debug.printLog("###", "❌ JSONObject 파싱도 실패: ${jsonException.message}")
            throw IOException("Failed to parse presigned URL from response: $responseBody", e)
        }
    }
}
