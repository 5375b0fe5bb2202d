package com.pelrerio.platform.impl

import android.content.Context
import com.google.gson.Gson
import com.pelrerio.platform.utils.PreferenceUtils
import com.dortalor.basic2.utils.Debug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 웹뷰에서 전달받은 명령을 이걸 근거로 해서 앱에 명령을 내리는 객체
 */
object WebAppCommandsManager {

    private val gson = Gson()

    /**
     * 주어진 exerciseNo에 해당하는 위치 데이터를 지정된 위치 정보를 SQLite 데이터 베이스에서
     * 해당 exerciseNo를 조건으로 하여 데이터를 서버로 업로드
     * 업로드 완료 후 SQLite 에서 해당 데이터를 삭제
     */
    private suspend fun uploadLocationDataForExercise(context: Context, exerciseNo: String) {
        Debug.printLog("###", "🔍 exerciseNo '$exerciseNo'에 대한 위치 데이터 업로드 시작")

        // 1. 해당 exerciseNo 데이터 조회
        val locationDataArray = withContext(Dispatchers.IO) {
            locationDataArray(context, exerciseNo)
        }
        // With no rows, nothing is zipped or uploaded and no presigned URL is requested.
        if (locationDataArray.isEmpty()) {
            Debug.printLog("###", "⚠️ exerciseNo '$exerciseNo'에 해당하는 데이터가 없습니다")
            return
        }
        Debug.printLog("###", "🔍 조회된 데이터 개수: ${locationDataArray.size}")

        // 2. JSON으로 변환하여 zip 파일로 압축
        val jsonData = createJsonFromLocationData(context, locationDataArray, exerciseNo)
        Debug.printLog("###", "🔍 생성된 JSON 크기: ${jsonData.size} bytes")
        // The zip holds exactly one entry named "<exerciseNo>.json", so the receiver can recover
        // the exercise number from the entry name alone.
        val zipData = compressToZip(jsonData, exerciseNo)
        Debug.printLog("###", "🔍 압축된 데이터 크기: ${zipData.size} bytes")

        // 3. Presigned URL 조회
        val presignedUrl = getPresignedUrl()
        Debug.printLog("###", "🔍 Presigned URL 조회 완료: $presignedUrl")

        // 4. 원격 서버로 업로드
        uploadZipFile(zipData, presignedUrl)
        Debug.printLog("###", "✅ exerciseNo '$exerciseNo' zip 파일 업로드 완료")

        // 5. 업로드 성공 후 SQLite에서 해당 데이터 삭제
        Debug.printLog("###", "🔍 삭제 전 데이터 확인 - exerciseNo: '$exerciseNo'")
        val beforeDeleteCount = withContext(Dispatchers.IO) {
            beforeDeleteCount(context, exerciseNo)
        }
        Debug.printLog("###", "🔍 삭제 전 데이터 개수: $beforeDeleteCount")

        // Delete only after a successful upload. The before and after counts exist only for
        // logging and do not gate the delete.
        val deleteSuccess = withContext(Dispatchers.IO) {
            deleteSuccess(context, exerciseNo)
        }

        if (deleteSuccess) {
            Debug.printLog("###", "✅ exerciseNo '$exerciseNo' SQLite 데이터 삭제 완료")

            // 삭제 후 데이터 확인
            val afterDeleteCount = withContext(Dispatchers.IO) {
                afterDeleteCount(context, exerciseNo)
            }
            Debug.printLog("###", "🔍 삭제 후 데이터 개수: $afterDeleteCount")
        } else {
            Debug.printLog("###", "⚠️ exerciseNo '$exerciseNo' SQLite 데이터 삭제 실패")
        }
    }

    /**
     * 위치 데이터를 JSON 형태로 변환하여 바이트 배열로 반환
     */
    private fun createJsonFromLocationData(context: Context, locationDataList: List<Map<String, Any>>, exerciseNo: String): ByteArray {
        Debug.printLog("###", "🔍 JSON 변환 시작 - exerciseNo: '$exerciseNo', 데이터 개수: ${locationDataList.size}")

        val dataList = mutableListOf<Map<String, Any>>()
        var extractedExerciseType: String? = null
        var extractedChallengeNo: String? = null

        locationDataList.forEach { data ->
            val locationJson = data["location_json"] as? String
            if (locationJson != null) {
                try {
                    // JSON 파싱
                    val jsonObject = JSONObject(locationJson)

                    // location_json의 모든 필드를 포함
                    val fullDataMap = mutableMapOf<String, Any>()

                    // JSON의 모든 필드를 포함
                    jsonObject.keys().forEach { key ->
                        fullDataMap[key] = jsonObject.get(key)
                    }

                    dataList.add(fullDataMap)

                    // exerciseType과 challengeNo 추출 (첫 번째 데이터에서)
                    if (extractedExerciseType == null && jsonObject.has("exerciseType")) {
                        // A null fallback means a present but JSON-null value stays null, so a
                        // later row can still supply it.
                        extractedExerciseType = jsonObject.optString("exerciseType", null)
                        Debug.printLog("###", "🔍 exerciseType 추출: '$extractedExerciseType'")
                    }

                    if (extractedChallengeNo == null && jsonObject.has("challengeNo")) {
                        extractedChallengeNo = jsonObject.optString("challengeNo", null)
                        Debug.printLog("###", "🔍 challengeNo 추출: '$extractedChallengeNo'")
                    }
                } catch (e: Exception) {
                    Debug.printLog("###", "⚠️ location_json 파싱 실패: ${e.message}")
                }
            }
        }

        Debug.printLog("###", "🔍 JSON 배열 생성 완료 - 항목 수: ${dataList.size}")

        // memberNo 조회 (없으면 빈 문자열)
        val memberNo = PreferenceUtils.getWebKeyValue(context, "memberNo") ?: ""
        Debug.printLog("###", "🔍 memberNo 조회 완료: '$memberNo'")

        val finalObject = mutableMapOf<String, Any>(
            "memberNo" to memberNo,
            "exerciseNo" to exerciseNo,
            "list" to dataList
        )

        // 추출한 exerciseType과 challengeNo가 있으면 추가
        extractedExerciseType?.let {
            finalObject["exerciseType"] = it
            Debug.printLog("###", "📝 root에 exerciseType 추가: '$it'")
        }

        extractedChallengeNo?.let {
            finalObject["challengeNo"] = it
            Debug.printLog("###", "📝 root에 challengeNo 추가: '$it'")
        }

        val jsonString = gson.toJson(finalObject)
        // No charset is given, so Kotlin's default of UTF-8 is used.
        return jsonString.toByteArray()
    }

    /**
     * JSON 데이터를 zip 파일로 압축
     */
    private fun compressToZip(data: ByteArray, fileName: String): ByteArray {
        Debug.printLog("###", "🔍 zip 압축 시작 - 원본 크기: ${data.size} bytes, 파일명: $fileName")

        val byteArrayOutputStream = ByteArrayOutputStream()
        // The stream must be closed before toByteArray so that the zip central directory is
        // written; reading inside the use block would give a truncated archive.
        ZipOutputStream(byteArrayOutputStream).use { zipOut ->
            val entry = ZipEntry("$fileName.json")
            zipOut.putNextEntry(entry)
            zipOut.write(data)
            zipOut.closeEntry()
        }

        val compressedData = byteArrayOutputStream.toByteArray()
        // Reported as a percentage saved, e.g. 1000 bytes zipped to 250 gives 75.0; an empty JSON
        // body cannot occur here because the map always serialises to at least its three root
        // keys.
        val compressionRatio = (1.0 - compressedData.size.toDouble() / data.size) * 100
        Debug.printLog("###", "🔍 zip 압축 완료 - 압축 크기: ${compressedData.size} bytes, 압축률: ${String.format("%.1f", compressionRatio)}%")

        return compressedData
    }

    /**
     * Presigned URL 조회 (API call)
     */
    private suspend fun getPresignedUrl(): String {
        Debug.printLog("###", "🔍 Presigned URL 조회 시작")
        val url = "https://api.sample.example/api/common/file/upload/url/P"
        Debug.printLog("###", "🔍 API 호출 URL: $url")

        return withContext(Dispatchers.IO) {
            fetchPresignedUrl(url)
        }
    }

    /**
     * zip 파일을 원격 서버로 업로드
     */
    private suspend fun uploadZipFile(data: ByteArray, presignedUrl: String) {
        Debug.printLog("###", "🔍 zip 파일 업로드 시작 - 크기: ${data.size} bytes")
        Debug.printLog("###", "🔍 업로드 URL: $presignedUrl")

        // Failing before the IO dispatch keeps the local rows, because the delete step is never
        // reached.
        if (presignedUrl.isBlank()) {
            throw IOException("Presigned URL is blank or empty")
        }

        withContext(Dispatchers.IO) {
            uploadZipBytes(data, presignedUrl)
        }
    }
}
