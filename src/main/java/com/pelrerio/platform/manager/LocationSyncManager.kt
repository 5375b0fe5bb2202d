/*
 * Uploads location data that is stored per exercise in a local SQLite database to remote storage,
 * then deletes the uploaded rows. For each exerciseNo, the rows are read, rebuilt into one JSON
 * document, zipped in memory, and sent with a PUT to a presigned URL fetched first from the API.
 * Local rows are deleted only after that upload returns, because any failure before then throws.
 * The Gson instance is the only shared state, and the object holds nothing between calls.
 */
package com.pelrerio.platform.manager

import android.content.Context

import com.google.gson.Gson
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.network.RetrofitClient
import com.pelrerio.platform.utils.SentryUtils
import com.dortalor.basic2.utils.Debug

import io.sentry.SentryLevel

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 위치 데이터 SQLite 업로드 및 동기화 관리자
 */
object LocationSyncManager {

    /**
     * One Gson instance serves both to serialize the upload payload and to parse the presigned URL
     * response.
     */
    private val gson = Gson()

    /**
     * Matches a response body shaped like {"code": 200, "result": {"presignedUrl": "..."}};
     * getPresignedUrl accepts it only when code is 200 and the URL is not blank.
     */
    data class PresignedUrlApiResponse(
        val code: Int,
        val result: PresignedUrlResult
    )

    data class PresignedUrlResult(
        val presignedUrl: String
    )

    /**
     * 모든 운동의 위치 데이터를 업로드
     */
    suspend fun uploadAllExerciseLocationData(context: Context) {
        // Database reads run on the IO dispatcher so the caller's thread is not blocked.
        val exerciseNumbers = withContext(Dispatchers.IO) {
            try {
                LocationDataDBHelper.getInstance(context).getAllExerciseNumbers()
            } catch (e: Exception) {
                SentryUtils.captureMessage(
                    message = "exerciseNo 목록 조회 오류",
                    extras = mapOf("error" to e.message),
                    level = SentryLevel.ERROR)
                Debug.printLog("###", "❌ exerciseNo 목록 조회 오류: ${e.message}")
                // A lookup failure is reported and turned into an empty list, so the method logs
                // that there is nothing to upload and returns rather than throwing.
                emptyList()
            }
        }

        if (exerciseNumbers.isEmpty()) {
            Debug.printLog("###", "⚠️ 업로드할 운동 데이터가 없습니다")
            return
        }

        // Exercises are uploaded one after another, and each failure is caught separately. For
        // example, with three exercises where the second fails, the first and third are still
        // uploaded and deleted, and the second keeps its rows for a later run.
        exerciseNumbers.forEachIndexed { index, no ->
            Debug.printLog("###", "📤 [${index + 1}/${exerciseNumbers.size}] exerciseNo '$no' 업로드 시작")

            try {
                uploadLocationDataForExercise(context, no)
                Debug.printLog("###", "✅ [${index + 1}/${exerciseNumbers.size}] exerciseNo '$no' 업로드 완료")
            } catch (e: Exception) {
                SentryUtils.captureMessage(
                    message = "exerciseNo '$no' 업로드 실패",
                    extras = mapOf("exerciseNo" to no, "error" to e.message),
                    level = SentryLevel.ERROR
                )
                Debug.printLog("###", "❌ [${index + 1}/${exerciseNumbers.size}] exerciseNo '$no' 업로드 실패: ${e.message}")
                e.printStackTrace()
            }
        }
    }


    /**
     * 특정 exerciseNo의 위치 데이터 업로드
     */
    suspend fun uploadLocationDataForExercise(context: Context, exerciseNo: String) {
        // 데이터 조회
        val dbData = withContext(Dispatchers.IO) {
            LocationDataDBHelper.getInstance(context).getLocationData(exerciseNo)
        }

        // When there are no rows, the method only sends an INFO report and returns before any zip
        // or network work.
        if (dbData.isEmpty()) {
            SentryUtils.captureMessage(
                message = "'$exerciseNo'에 해당하는 데이터가 없습니다",
                extras = mapOf("exerciseNo" to exerciseNo),
                level = SentryLevel.INFO
            )
            return
        }

        // JSON 생성 & ZIP 압축
        val jsonBytes = createJsonFromLocationData(context, dbData, exerciseNo)
        // The zip holds a single entry named after the exercise, so exerciseNo "42" becomes
        // "42.json".
        val zipBytes = compressToZip(jsonBytes, exerciseNo)

        // Presigned URL 요청
        val presignedUrl = getPresignedUrl()

        // ZIP 업로드
        uploadZipFile(zipBytes, presignedUrl)

        // Deletion happens only on this line and later ones. Every earlier step throws on failure,
        // so rows are removed only after the PUT has succeeded.
        val beforeDeleteCount = withContext(Dispatchers.IO) {
            LocationDataDBHelper.getInstance(context).getLocationData(exerciseNo).size
        }

        // SQLite 데이터 삭제
        val deleteSuccess = withContext(Dispatchers.IO) {
            LocationDataDBHelper.getInstance(context).deleteLocationData(exerciseNo)
        }

        // If the delete fails, the uploaded rows stay in SQLite, so the same exercise would be
        // uploaded again on the next run.
        if (!deleteSuccess) {
            SentryUtils.captureMessage(
                message = "'$exerciseNo' SQLite 데이터 삭제 실패",
                extras = mapOf("exerciseNo" to exerciseNo),
                level = SentryLevel.INFO
            )
            return
        }

        // 삭제 후 데이터 확인
        val afterDeleteCount = withContext(Dispatchers.IO) {
            LocationDataDBHelper.getInstance(context).getLocationData(exerciseNo).size
        }
    }

    /**
     * SQLite 데이터를 JSON으로 변환
     */
    private fun createJsonFromLocationData(
        context: Context,
        dbData: List<Map<String, Any?>>,
        exerciseNo: String
    ): ByteArray {
        val locationArray = mutableListOf<Map<String, Any?>>()
        var exerciseType: String? = null
        var challengeNo: String? = null

        // Rows without a string location_json are skipped silently. Rows that fail to parse are
        // reported and skipped. Because of this, "list" can have fewer entries than dbData has
        // rows.
        for (dbItem in dbData) {
            val locationJsonString = dbItem["location_json"] as? String
            locationJsonString?.let {
                try {
                    val json = JSONObject(it)
                    // A LinkedHashMap keeps each location's keys in the order JSONObject iterates
                    // them when Gson writes the map.
                    val locationMap = LinkedHashMap<String, Any?>()
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        locationMap[key] = json.get(key)
                    }
                    locationArray.add(locationMap)

                    // The first row that has the key sets exerciseType or challengeNo, and later
                    // rows never overwrite it.
                    if (exerciseType == null && json.has("exerciseType")) {
                        exerciseType = json.optString("exerciseType", null)
                    }
                    if (challengeNo == null && json.has("challengeNo")) {
                        challengeNo = json.optString("challengeNo", null)
                    }
                } catch (e: Exception) {
                    SentryUtils.captureMessage(
                        message = "location_json 파싱 실패",
                        extras = mapOf("locationJsonString" to it),
                        level = SentryLevel.ERROR
                    )
                    Debug.printLog("###", "⚠️ location_json 파싱 실패: ${e.message}")
                }
            }
        }

        // A null memberNo falls back to an empty string. The exerciseType and challengeNo keys are
        // added below only when some row supplied them.
        val dataObject = mutableMapOf<String, Any?>(
            "memberNo" to (MemberManager.memberNo ?: ""),
            "exerciseNo" to exerciseNo,
            "list" to locationArray
        )

        exerciseType?.let { dataObject["exerciseType"] = it }
        challengeNo?.let { dataObject["challengeNo"] = it }

        val json = gson.toJson(dataObject)
        return json.toByteArray(Charsets.UTF_8)
    }

    /**
     * ZIP 파일로 압축
     */
    private fun compressToZip(data: ByteArray, fileName: String): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The use block closes the ZipOutputStream, which writes the archive's end records.
        // Calling toByteArray before the stream is closed would return an incomplete archive.
        ZipOutputStream(byteArrayOutputStream).use { zipOut ->
            val zipEntry = ZipEntry("$fileName.json")
            zipOut.putNextEntry(zipEntry)
            zipOut.write(data)
            zipOut.closeEntry()
        }
        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Presigned URL 발급
     */
    private suspend fun getPresignedUrl(): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("https://api.example/api/common/file/upload/url/P")
                .get()
                .addHeader("Accept", "application/json")
                .build()

            // execute() is a blocking call, which is why the whole request runs inside
            // withContext(Dispatchers.IO).
            val response = RetrofitClient.okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                SentryUtils.captureMessage(
                    message = "Presigned URL 조회 실패",
                    extras = mapOf("responseCode" to response.code.toString()),
                    level = SentryLevel.ERROR
                )
                throw IOException("Presigned URL 조회 실패: ${response.code}")
            }

            // A null body is treated as a failure and throws before any parsing.
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")

            try {
                val parsedResponse = gson.fromJson(responseBody, PresignedUrlApiResponse::class.java)
                // When the Gson-typed read does not yield code 200 with a non-blank URL, the body
                // is read again with JSONObject as a second attempt.
                if (parsedResponse.code == 200 && parsedResponse.result.presignedUrl.isNotBlank()) {
                    parsedResponse.result.presignedUrl
                } else {
                    val json = JSONObject(responseBody)
                    if (json.getInt("code") == 200) {
                        val result = json.getJSONObject("result")
                        val url = result.getString("presignedUrl")
                        // The labeled return exits the withContext block with the URL, skipping
                        // the error report below.
                        if (url.isNotBlank()) return@withContext url
                    }
                    SentryUtils.captureMessage(
                        message = "Presigned URL 조회 실패",
                        extras = mapOf("responseBody" to responseBody),
                        level = SentryLevel.ERROR
                    )
                    throw IOException("Presigned URL 조회 실패: $responseBody")
                }
            } catch (e: Exception) {
                // Any exception inside the try block reaches this handler and is rethrown as an
                // IOException with the original exception as its cause. This includes the
                // IOException thrown just above and JSON errors such as a missing "result".
                SentryUtils.captureMessage(
                    message = "Error parsing presigned URL response",
                    extras = mapOf("responseBody" to responseBody),
                    level = SentryLevel.ERROR
                )
                throw IOException("Error parsing presigned URL response", e)
            }
        }
    }

    /**
     * ZIP 업로드
     */
    private suspend fun uploadZipFile(data: ByteArray, presignedUrl: String) {
        // A blank URL is rejected before any request is built.
        if (presignedUrl.isBlank()) {
            SentryUtils.captureMessage(
                message = "Presigned URL is blank",
                extras = mapOf("presignedUrl" to presignedUrl),
                level = SentryLevel.ERROR
            )
            throw IOException("Presigned URL is blank")
        }

        withContext(Dispatchers.IO) {
            // The zip bytes are sent as the raw PUT body with content type application/zip and no
            // other headers. A non-2xx status throws, so the caller keeps its SQLite rows.
            val requestBody = data.toRequestBody("application/zip".toMediaType())
            val request = Request.Builder()
                .url(presignedUrl)
                .put(requestBody)
                .build()

            val response = RetrofitClient.okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                SentryUtils.captureMessage(
                    message = "zip 파일 업로드 실패",
                    extras = mapOf("presignedUrl" to presignedUrl),
                    level = SentryLevel.ERROR
                )
                throw IOException("zip 파일 업로드 실패: ${response.code}")
            }
        }
    }

}
