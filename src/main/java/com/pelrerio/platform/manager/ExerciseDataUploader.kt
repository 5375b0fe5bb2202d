/*
 * Uploads the location rows stored locally for each exercise to file storage, one exercise at a
 * time. For each exercise number, rows are read from LocationDataDBHelper and their location_json
 * strings are parsed into plain maps. These are wrapped with memberNo and exerciseNo into one JSON
 * document, zipped as a single entry and sent by PUT to a presigned URL that is requested again
 * for every exercise. Rows are deleted only after the PUT succeeds, so any exception before that
 * leaves them in SQLite for a later run.
 */
package com.pelrerio.platform.manager

import android.content.Context
import com.google.gson.Gson
import com.pelrerio.platform.database.LocationDataDBHelper
import com.pelrerio.platform.network.RetrofitClient
import com.pelrerio.platform.network.ServerConfig
import com.pelrerio.platform.utils.SentryUtils
import io.sentry.SentryLevel
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds no state between calls apart from the shared Gson instance, so concurrent callers share
 * nothing mutable here.
 */
object ExerciseDataUploader {

    /**
     * One Gson serves two jobs: it serializes the outgoing payload and maps the presigned URL
     * response onto the data classes below.
     */
    private val gson = Gson()

    /**
     * 모든 exerciseNo에 대해 locationData 순차 업로드
     */
    suspend fun uploadAllExerciseLocationData(context: Context) {
        // A failed read is reported and turned into an empty list, so this method then returns
        // quietly instead of throwing to its caller.
        val exerciseNos: List<String> = withContext(Dispatchers.IO) {
            try {
                val raw = LocationDataDBHelper.getInstance(context).getAllExerciseNumbers()
                raw
            } catch (e: Exception) {
                SentryUtils.captureMessage(
                    "exerciseNo 목록 조회 오류",
                    mapOf("error" to e.message),
                    SentryLevel.ERROR
                )
                Timber.tag("[Location]").d("❌ exerciseNo 목록 조회 오류: ${e.message}")
                emptyList()
            }
        }

        if (exerciseNos.isEmpty()) {
            Timber.tag("[Location]").d("⚠️ 업로드할 운동 데이터가 없습니다")
            return
        }

        // 모든 exerciseNo에 대해 순차적으로 업로드 처리
        exerciseNos.forEachIndexed { index, exerciseNo ->
            Timber.tag("[Location]").d("📤 [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 시작")
            // Each exercise is isolated here. With three exercises where the second throws, the
            // first and third still upload, and the second keeps its rows for the next call.
            try {
                uploadLocationDataForExercise(context, exerciseNo)
                Timber.tag("[Location]")
                    .d("✅ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 완료")
            } catch (e: Exception) {
                SentryUtils.captureMessage(
                    "exerciseNo '$exerciseNo' 업로드 실패",
                    mapOf("exerciseNo" to exerciseNo, "error" to e.message),
                    SentryLevel.ERROR
                )
                Timber.tag("[Location]")
                    .d("❌ [${index + 1}/${exerciseNos.size}] exerciseNo '$exerciseNo' 업로드 실패: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 1개의 exerciseNo에 대한 locationData 전체 업로드
     */
    suspend fun uploadLocationDataForExercise(context: Context, exerciseNo: String) {
        // Nothing in this method catches exceptions. Any failure propagates, and
        // uploadAllExerciseLocationData catches it per exercise.
        val locationDataList = withContext(Dispatchers.IO) {
            LocationDataDBHelper.getInstance(context).getLocationData(exerciseNo)
        }

        // An exercise with no rows is reported at INFO level only, and no network call is made for
        // it.
        if (locationDataList.isEmpty()) {
            SentryUtils.captureMessage(
                "'${exerciseNo}'에 해당하는 데이터가 없습니다",
                mapOf("exerciseNo" to exerciseNo),
                SentryLevel.INFO
            )
            return
        }

        // JSON 생성
        val locationJsonBytes = createJsonFromLocationData(context, locationDataList, exerciseNo)
        // ZIP 압축
        val locationZipBytes = compressToZip(locationJsonBytes, exerciseNo)
        // Presigned URL 요청
        val postPresignedUrl = getPresignedUrl()
        // The order matters: the JSON and zip are built before the URL is requested, and any throw
        // from these steps skips the deletion below.
        uploadZipFile(locationZipBytes, postPresignedUrl)

        // 업로드 완료 후 SQLite 데이터 삭제
        val deleteSuccess = withContext(Dispatchers.IO) {
            // This runs only after a successful PUT. A false result is only reported and the
            // upload stays in place, so the same rows can be uploaded again on the next run.
            LocationDataDBHelper.getInstance(context).deleteLocationData(exerciseNo)
        }
        if (!deleteSuccess) {
            SentryUtils.captureMessage(
                "'$exerciseNo' SQLite 데이터 삭제 실패",
                mapOf("exerciseNo" to exerciseNo),
                SentryLevel.INFO
            )
        }
    }

    /**
     * SQLite의 location_json 컬럼을 파싱해 업로드용 JSON 생성
     */
    private fun createJsonFromLocationData(
        context: Context,
        locationDataList: List<Map<String, Any>>,
        exerciseNo: String
    ): ByteArray {
        // A row whose location_json is missing, is not a String, or fails to parse adds nothing.
        // The list may therefore end up empty and still be uploaded.
        val list = mutableListOf<Map<String, Any?>>()
        var exerciseType: String? = null
        var challengeNo: String? = null
        // 각 row에서 location_json 파싱하여 list에 추가
        locationDataList.forEach { row ->
            val locationJsonString = row["location_json"] as? String

            if (locationJsonString != null) {
                try {
                    // A parse error is caught per row, so one bad row does not drop the other rows
                    // of the same exercise.
                    val jsonObj = JSONObject(locationJsonString)
                    // JSON 객체를 Map으로 변환하여 list에 추가
                    val map = mutableMapOf<String, Any?>()
                    // Values pass through toPlainValue so Gson receives ordinary maps and lists
                    // instead of org.json types.
                    jsonObj.keys().forEach { key ->
                        map[key] = toPlainValue(jsonObj[key])
                    }
                    list.add(map)
                    // exerciseType, challengeNo는 최초 등장 시 저장
                    if (exerciseType == null && !jsonObj.isNull("exerciseType")) {
                        // The first row carrying a value wins; later rows with a different value
                        // are ignored. A JSON null is skipped, so the next row may still set it.
                        exerciseType = jsonObj.optString("exerciseType", null)
                    }
                    // The same first-value-wins rule applies here as for exerciseType.
                    if (challengeNo == null && !jsonObj.isNull("challengeNo")) {
                        challengeNo = jsonObj.optString("challengeNo", null)
                    }
                } catch (e: Exception) {
                    SentryUtils.captureMessage(
                        "location_json 파싱 실패",
                        mapOf("locationJsonString" to locationJsonString),
                        SentryLevel.ERROR
                    )
                    Timber.tag("[Location]").d("⚠️ location_json 파싱 실패: ${e.message}")
                }
            }
        }
        // A null member number is sent as an empty string, not omitted.
        val memberNo = MemberManager.memberNo
        val jsonMap = mutableMapOf<String, Any>(
            "memberNo" to (memberNo ?: ""),
            "exerciseNo" to exerciseNo,
            "list" to list
        )
        // These keys are left out of the payload entirely when no parsed row carried a non-null
        // value.
        if (exerciseType != null) jsonMap["exerciseType"] = exerciseType
        if (challengeNo != null) jsonMap["challengeNo"] = challengeNo
        val jsonString = gson.toJson(jsonMap)
        return jsonString.toByteArray(Charsets.UTF_8)
    }

    /**
     * Converts recursively. For example, {"a":[1,{"b":null}]} becomes a map with a → [1, map with
     * b → null], because JSONObject.NULL turns into Kotlin null.
     */
    private fun toPlainValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlainValue(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { toPlainValue(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * ZIP 압축
     */
    private fun compressToZip(jsonBytes: ByteArray, exerciseNo: String): ByteArray {
        // The zip is built fully in memory. The bytes are read only after use closes the stream,
        // since closing writes the zip's central directory.
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zos ->
            val entryName = "$exerciseNo.json"
            // The single entry is named after exerciseNo, for example "42.json" when exerciseNo is
            // "42".
            zos.putNextEntry(ZipEntry(entryName))
            zos.write(jsonBytes)
            zos.closeEntry()
        }
        return baos.toByteArray()
    }

    /**
     * Presigned URL 요청
     */
    private suspend fun getPresignedUrl(): String {
        // The blocking execute call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(ServerConfig.apiHost("https://files.example") + "/api/common/file/upload/url/P")
                .get()
                .addHeader("Accept", "application/json")
                .build()

            val response = RetrofitClient.okHttpClient.newCall(request).execute()
            // This check sits outside the try below, so a non-2xx status is thrown directly as
            // this IOException without being wrapped.
            if (!response.isSuccessful) {
                SentryUtils.captureMessage(
                    "Presigned URL 조회 실패",
                    mapOf("responseCode" to response.code.toString()),
                    SentryLevel.ERROR
                )
                throw java.io.IOException("Presigned URL 조회 실패: ${response.code}")
            }

            // A null body is treated like a failed request.
            val responseBody = response.body?.string() ?: throw java.io.IOException("Empty response body")
            try {
                // Gson mapping is tried first. If the code is not 200 or the URL is blank, the
                // response is parsed a second time with JSONObject.
                val json = gson.fromJson(responseBody, PresignedUrlApiResponse::class.java)
                if (json.code == 200 && json.result.presignedUrl.isNotBlank()) {
                    json.result.presignedUrl
                } else {
                    val jsonObj = JSONObject(responseBody)
                    // getInt, getJSONObject and getString throw JSONException when a key is
                    // missing, and the catch below handles that.
                    if (jsonObj.getInt("code") == 200) {
                        val url = jsonObj.getJSONObject("result").getString("presignedUrl")
                        if (url.isNotBlank()) url else {
                            SentryUtils.captureMessage(
                                "Presigned URL 조회 실패",
                                mapOf("responseBody" to responseBody),
                                SentryLevel.ERROR
                            )
                            throw java.io.IOException("Presigned URL 조회 실패: ${responseBody}")
                        }
                    } else {
                        SentryUtils.captureMessage(
                            "Presigned URL 조회 실패",
                            mapOf("responseBody" to responseBody),
                            SentryLevel.ERROR
                        )
                        throw java.io.IOException("Presigned URL 조회 실패: ${responseBody}")
                    }
                }
            } catch (e: Exception) {
                // Every exception from the try block ends here, including the IOExceptions thrown
                // just above. Those cases are therefore reported a second time and rethrown
                // wrapped under this message.
                SentryUtils.captureMessage(
                    "Error parsing presigned URL response",
                    mapOf("responseBody" to responseBody),
                    SentryLevel.ERROR
                )
                throw java.io.IOException("Error parsing presigned URL response", e)
            }
        }
    }

    /**
     * 파일 업로드
     */

    private suspend fun uploadZipFile(zipBytes: ByteArray, postPresignedUrl: String) {
        // Checked before any network work is done, so a blank URL is reported and thrown without
        // attempting the PUT.
        if (postPresignedUrl.isBlank()) {
            SentryUtils.captureMessage(
                "Presigned URL is blank",
                mapOf("presignedUrl" to postPresignedUrl),
                SentryLevel.ERROR
            )
            throw java.io.IOException("Presigned URL is blank")
        }
        withContext(Dispatchers.IO) {
            val mediaType = "application/zip".toMediaType()
            // The whole zip is sent from memory as the request body, with its content type set to
            // application/zip.
            val requestBody = zipBytes.toRequestBody(mediaType)

            val request = Request.Builder()
                .url(postPresignedUrl)
                .put(requestBody)
                .build()

            val response = RetrofitClient.okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                // 서명이 담긴 쿼리 부분은 로그에 남기지 않음
                SentryUtils.captureMessage(
                    "zip 파일 업로드 실패",
                    mapOf("presignedUrl" to postPresignedUrl.substringBefore('?')),
                    SentryLevel.ERROR
                )
                // Throwing here stops uploadLocationDataForExercise before it deletes anything, so
                // the SQLite rows are kept.
                throw java.io.IOException("zip 파일 업로드 실패: ${response.code}")
            }
        }
    }

    // API 응답을 위한 data class
    data class PresignedUrlApiResponse(
        val code: Int,
        val result: PresignedUrlResult
    )

    /**
     * Only presignedUrl is mapped from result, and Gson ignores any other fields in that object.
     */
    data class PresignedUrlResult(
        val presignedUrl: String
    )
}
